/*
 * Builds the settings screen from the preference XML and keeps each entry's summary line in step
 * with its stored value. onCreate reads the current values from the shared preferences on the
 * application singleton, turns stored codes into display labels with the lookup helpers, and
 * installs change listeners that repeat the same mapping for the new value. The key constants are
 * public so other screens read the same entries, as HomeActivity does for the player names.
 */
package it.ixlera.android.briscola;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class ImpostazioniActivity extends PreferenceActivity 
{
	public static String TAG = "ImpostazioniActivity";
	
	/**
	 * Stored values for the opponent level; AVV_FACILE is the default used when the key is
	 * missing.
	 */
	public static final String AVV_FACILE 	= "Facile";			// livello facile (default)
	public static final String AVV_MEDIO 	= "Medio";			// livello medio
	public static final String AVV_DIFFICILE= "Difficile";		// livello difficile
	
	public static final String PREF_NOME_G1 	= "PREF_NOME_G1";
	public static final String PREF_NOME_G2 	= "PREF_NOME_G2";
	public static final String PREF_COL_TAVOLO 	= "PREF_COL_TAVOLO";
	public static final String PREF_MAZZO 		= "PREF_MAZZO";
	public static final String PREF_TIPO_AVVERSARIO = "PREF_TIPO_AVVERSARIO";
	public static final String PREF_VELOCITA 	= "PREF_VELOCITA";
	public static final String PREF_PTI_PARZIALI= "PREF_PTI_PARZIALI";
	public static final String PREF_PTI_TOTALI 	= "PREF_PTI_TOTALI";
	public static final String PREF_CHAT_ENABLED=  "PREF_CHAT_ENABLED";
	
	/**
	 * Scratch value shared by onCreate and every listener; it only ever holds the last label
	 * computed.
	 */
	private String 				nome;
	private Preference 			prefNomeG1;
	private Preference 			prefNomeG2;
	private Preference 			prefMazzo;
	private Preference 			prefColTavolo;
	private Preference 			prefTipoAvversario;
	private Preference 			prefVelocita;
	private BriscolaApplication app;
	private SharedPreferences	prefs; 
	

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.impostazioni);
	
		app = BriscolaApplication.getInstance(); 
		prefs = app.prefs;
		
		// impostazioni attualmente selezionate
		prefNomeG1 = findPreference(PREF_NOME_G1);
		prefNomeG2 = findPreference(PREF_NOME_G2);
		prefMazzo = findPreference(PREF_MAZZO);
		prefColTavolo = findPreference(PREF_COL_TAVOLO);
		prefTipoAvversario = findPreference(PREF_TIPO_AVVERSARIO);
		prefVelocita = findPreference(PREF_VELOCITA);

		// Each key has its own default (empty, "bg", "verde", AVV_FACILE, "V2"); a code missing
		// from its value array falls back to the fixed label inside the matching helper.
		nome = prefs.getString(PREF_NOME_G1, "");
		prefNomeG1.setSummary(nome);

		nome = prefs.getString(PREF_NOME_G2, "");
		String snd = app.res.getString(R.string.pref_nome_g2_summary);
		// The second player's summary adds a localized suffix after a space, e.g. name "X" gives
		// "X " plus that suffix.
		prefNomeG2.setSummary(nome + " " + snd);

		nome = prefs.getString(PREF_MAZZO, "bg");
		nome = getNomeMazzo(nome);
		prefMazzo.setSummary(nome);
		
		nome = prefs.getString(PREF_COL_TAVOLO, "verde");
		nome = getNomeColoreTavolo(nome);
		prefColTavolo.setSummary(nome);

		nome = prefs.getString(PREF_TIPO_AVVERSARIO, AVV_FACILE);
		nome = getNomeTipoAvversario(nome);
		prefTipoAvversario.setSummary(nome);
		
		nome = prefs.getString(PREF_VELOCITA, "V2");
		nome = getNomeVelocita(nome);
		prefVelocita.setSummary(nome);

		// Se lo stato delle preferenze cambia, aggiorna summary della preferenza
		prefNomeG1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// newValue is the value about to be saved; returning true lets the framework store
				// it, while false would reject the change.
				nome = newValue.toString();
				prefNomeG1.setSummary(nome);
				return true;
			}

		});
		prefNomeG2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				nome = newValue.toString();
				String snd = app.res.getString(R.string.pref_nome_g2_summary);
				prefNomeG2.setSummary(nome + " "+snd);
				return true;
			}

		});
		prefMazzo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				nome = newValue.toString();
				nome = getNomeMazzo(nome);
				prefMazzo.setSummary(nome);
				return true;
			}

		});
		prefColTavolo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				nome = newValue.toString();
				nome = getNomeColoreTavolo(nome);
				prefColTavolo.setSummary(nome);
				return true;
			}
		});
		prefTipoAvversario.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				nome = newValue.toString();
				nome = getNomeTipoAvversario(nome);
				prefTipoAvversario.setSummary(nome);
				return true;
			}
		});
		prefVelocita.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				nome = newValue.toString();
				nome = getNomeVelocita(nome);
				prefVelocita.setSummary(nome);
				return true;
			}
		});
	}

	/** 
	 * Nome del mazzo di carte
	 */
	private String getNomeMazzo(String nome)
	{
		// Parallel arrays: the code at index i in the values array maps to the label at index i in
		// the options array, so both must have the same order and length.
		String[] 
            listValues = app.res.getStringArray(R.array.mazzo_values)
           ,listOptions = app.res.getStringArray(R.array.mazzo_options);
		
		String risultato = "Bergamasche";
		// The loop does not stop at the first match, so a duplicated code takes the label of its
		// last occurrence; no match returns "Bergamasche".
		for (int i = 0; i < listValues.length; i++)
		{
			if (nome.equals(listValues[i]))
			{
				risultato = listOptions[i];
			}
		}
		return risultato;
	}

	/** 
	 * Colore del tavolo
	 */
	private String getNomeColoreTavolo(String nome)
	{
		String[] 
		         listValues = app.res.getStringArray(R.array.col_tavolo_values)
		        ,listOptions = app.res.getStringArray(R.array.col_tavolo_options);
		
		// Same lookup as getNomeMazzo, with "Verde" returned when no code matches.
		String risultato = "Verde";
		for(int i=0; i<listValues.length; i++) 		
			if (nome.equals(listValues[i])) risultato = listOptions[i];
		
		return risultato;
	}
	
	/** 
	 * Abilita avversario - Facile, Medio, Difficile
	 */
	private String getNomeTipoAvversario(String nome)
	{
		String[] 
		         listValues = app.res.getStringArray(R.array.abilita_values)
		        ,listOptions = app.res.getStringArray(R.array.abilita_options);
		
		// Same lookup, with "Facile" returned when no code matches.
		String risultato = "Facile";
		for(int i=0; i<listValues.length; i++) 		
			if (nome.equals(listValues[i])) risultato = listOptions[i];
		
		return risultato;
	}
	
	/** 
	 * Velocità di gioco
	 */
	public static String getNomeVelocita(String nome)
	{
		// The method is static, so it reads resources through the singleton rather than an
		// activity instance and can be called from other classes.
		String[] 
		         listValues = BriscolaApplication.getInstance().res.getStringArray(R.array.velocita_values)
		        ,listOptions = BriscolaApplication.getInstance().res.getStringArray(R.array.velocita_options);
		
		String risultato = "Normali";
		for(int i=0; i<listValues.length; i++) 		
			if (nome.equals(listValues[i])) risultato = listOptions[i];
		
		return risultato;
	}
}
