package com.dalrenor;

/**
 * Global switches read directly as static fields. They are mutable, so a change at runtime affects
 * every later reader.
 */
public class Config {

	//Permette di attivare solo se richiesto il log. La di default è DISATTIVATO
	public static boolean enableLogs = false;

	//Permette di disattivare il log specifico solo se "enableLog è a true". La di default sono ATTIVI
	public static boolean notifyLogEnable = false;

	public static boolean standardLogEnable = true;

	public static boolean connLogEnable = true;

	public static boolean btLogEnable = true;	//Disconnessioni bluetooth, Trackimo, etc...

	public static boolean fbLogEnable = true;	//Connessioni e disconnessioni al firebase

	public static boolean motionDebug = false;

	public static boolean silentNotifyEnable = false;

	//Attiva notifiche automatiche per la connessione a Tata e/o Trackimo
	public static boolean pendingReceiver = false;

	/**
	 * Seconds. Added to disconnectionTime to form the default RemoteConfig.btDisconnectionTimeout:
	 * 180 + 20 = 200.
	 */
	public static long disconnectionDelay = 20L; //20sec

	/**
	 * 3 * 60 = 180 seconds.
	 */
	public static long disconnectionTime = 3 * 60L;		//TEMPO PER LA DISCONNESSIONE (BT, trackimo...)

	public static boolean tatatngenabled = true;

	public static boolean nokey = false;

	public static boolean alwaysOnBoard = false; //utile per la simulazione

	public static boolean dummy = false;   //utile per la simulazione

	public static boolean menuVisible = false;   //permette di vedere il menu per tester

	public static boolean writeOnFirebase = true;

	/** confgurazione delle devi simulate */
	public static boolean testAltBeacon = true;		//Abilità il min-tata per la compilazione NON di produzione

	public static boolean newGraphics = true;

	public static int resendPacketNb = 4;	//numero di pacchetti di retry per m100 tramite rfid

	public static boolean multiconnection = true; //gestisce la connessione simultanea o solo quella attiva


}
