/*
 * Exchange flavour of EmailTypeHandler, kept as a lazily created single instance. Its type string
 * "exchange" links it to the same preference keys and asset entry used by EmailSettings and
 * EmailAccountType. destroyData drops the instance, so the next getSharedInstance builds a fresh
 * one.
 */
package se.elvavia.android.helpers.mail;

import android.content.Context;

public class ExchangeTypeHandler extends EmailTypeHandler {

     private static ExchangeTypeHandler sharedInstance = null;

     public static final String EMAIL_TYPE = "exchange";

     protected ExchangeTypeHandler(Context context, FOLDER_TYPE activeFolderType, EmailTypeHandlerListener handlerListener) {
          super(context, activeFolderType, handlerListener);
          // Folders are prepared during construction only when the inherited connection check
          // passes.
          if (isConnected()) {
               prepareFolders(false);
          }
     }

     /**
      * The arguments matter only on first creation. Later calls return the existing instance and
      * ignore a different context, folder type or listener.
      */
     public static ExchangeTypeHandler getSharedInstance(Context context, FOLDER_TYPE activeFolderType, EmailTypeHandlerListener handlerListener) {
          if (sharedInstance == null) {
               sharedInstance = new ExchangeTypeHandler(context, activeFolderType, handlerListener);
          }

          return sharedInstance;
     }


     @Override
     public String getEmailType() {
          return EMAIL_TYPE;
     }


     @Override
     public void destroyData() {
          super.destroyData();

          // Cleared after the base cleanup, so the next getSharedInstance constructs a new
          // handler.
          sharedInstance = null;
     }
}
