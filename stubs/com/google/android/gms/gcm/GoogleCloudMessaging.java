// Stand-in for Google Play services' push messaging (not its code): Google's push service is not
// rebuilt; register() makes a registration id from the application package and the sender id.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return (type == null) ? MESSAGE_TYPE_MESSAGE : type;
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0 || !senderIds[0].matches("[0-9]+")) {
			throw new IOException("INVALID_SENDER");
		}
		return mContext.getPackageName() + ":" + senderIds[0];
	}
}
