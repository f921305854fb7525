/*
 * Bound service that creates a new FloAuthenticator on each bind and returns that authenticator's
 * binder to the system.
 */
package se.elvavia.android.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FloAuthenticatorService extends Service {
	
	@Override
	public IBinder onBind(Intent intent) {
		FloAuthenticator authenticator = new FloAuthenticator(this);
		return authenticator.getIBinder();
	}
	
}
