/*
 * Holds the account type, account name and two auth token types with their labels, plus one
 * FloServerAuthenticate instance that every caller of sServerAuthenticate shares.
 */
package se.elvavia.android.auth;

public class AccountGeneral {

	public static final String ACCOUNT_TYPE = "se.elvavia";
	/**
	 * Account name
	 */
	public static final String ACCOUNT_NAME = "Flo";
	/**
	 * Auth token types
	 */
	public static final String AUTHTOKEN_TYPE_FULL_ACCESS = "Full access";
	public static final String AUTHTOKEN_TYPE_FULL_ACCESS_LABEL = "Full access to an Flo account";
	
	public static final String AUTHTOKEN_TYPE_READ_ONLY = "Read only";
	public static final String AUTHTOKEN_TYPE_READ_ONLY_LABEL = "Read only access to an Flo account";
	
	/**
	 * Server authentication.
	 */
	public static final ServerAuthenticate sServerAuthenticate = new FloServerAuthenticate();
	

	
}
