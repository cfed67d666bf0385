package it.ixlera.android.briscola.web;

public class RemotePlayerData 
{
    public String nome;			    		// nome del player
	public String mRemoteBTName = "";
	public String mRemoteAndroidId = "";
	public String mRemoteCountryCode = "";
	public String mRemoteIpAddress = "";
    /**
     * The string fields hold display placeholders for an unknown player. Their int counterparts
     * stay 0 until real data arrives.
     */
    public String mRemoteRanking = "--.";  	// ranking string - "--." for unknown player
    public int    mRemoteRankingInt = 0;    // ranking int
    public String mRemotePti = "-";			// PTI data - "-" for unknown player
    public int    mRemotePtiInt = 0;    	// PTI int
    public String mRemoteStat = "(-/-/-/-)";   		// stat giocatore - "(-/-/-/-)" for unknown player

}
