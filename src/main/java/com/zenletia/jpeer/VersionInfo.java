package com.zenletia.jpeer;

/**
 * This class serves as the container for all kinds
 * of information regarding the actual version of the
 * Transceiver.
 *
 */

public class VersionInfo
{
	public static String LICENCE_INFO1 = "Uses open source code developed at DFKI Saarbrücken";
	public static String LICENCE_INFO2 = "Preview version without warranty";
	public static String INTRO_INFO = "JAM v1.0.3c (public release)";
	/**
	 * Ends in a newline because UITransceiver.JAM_INFO joins VERSION_INFO and BUILD_INFO directly.
	 */
	public static String VERSION_INFO = "JAM v1.0.3c\n\u00a9 2001-2005 Example Soft\n\u00a9 2003-2005 Sample Technologies\n";
	/**
	 * These fields are not final. JAM_INFO copies their values when UITransceiver is initialised,
	 * so later changes do not reach it.
	 */
	public static String BUILD_INFO = "Build 168 P/M (20050330)\n";
	public static String CONTACT_INFO = "contact@mail.example";
	
	public static String JAM_OPEN = "\n****************************************\n*** P2P platform open for e-business ***\n****************************************\n";
	
	public static String COMING_INFO = "";
}
