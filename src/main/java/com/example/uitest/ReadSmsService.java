/*
 * Runs a static first-in, first-out queue of incoming messages through speech. queueMessage
 * appends an entry and starts the service when nothing is being read. onStartCommand begins
 * reading, and readNext speaks one entry and then either opens the reply screen or moves on. The
 * static reading flag and MainActivity.isReactingtoIncomingSMS are cleared only in
 * finnishedResponse. Until it runs after a reply, reading stays true and later entries only wait
 * in the queue.
 */
package com.example.uitest;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.LinkedList;

/**
 * Reads queued messages aloud, one at a time and in order. A message starting with "WAAP" came from
 * WhatsApp; the prefix is not spoken. While a message is read and answered,
 * MainActivity.isReactingtoIncomingSMS is set; finnishedResponse ends it and reads the next one.
 * When none is left, voice activation starts again if the settings allow it.
 */
public class ReadSmsService extends Service {

	private static final String WHATSAPP_PREFIX = "WAAP";

	/**
	 * Whom a reply goes to: the sender's number, or a WhatsApp group's title.
	 */
	public static String lastPhoneNumber;

	/**
	 * Each entry is the message and whom a reply to it goes to.
	 */
	private static final LinkedList<String[]> messages = new LinkedList<>();
	private static boolean reading = false;

	public static void queueMessage(String message, Context context) {
		// The recipient is taken from lastPhoneNumber at this moment, so the caller must set that
		// field before queueing.
		messages.add(new String[]{message, lastPhoneNumber});
		// While a message is being read, new ones only join the queue, and readNext picks them up
		// once the current one finishes.
		if (!reading) {
			context.startService(new Intent(context, ReadSmsService.class));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!reading) {
			readNext(this);
		}
		return START_NOT_STICKY;
	}

	private static void readNext(final Context context) {
		// poll returns null on an empty queue, which is the only stop condition.
		String[] entry = messages.poll();
		if (entry == null) {
			context.stopService(new Intent(context, ReadSmsService.class));
			// WhatsAppListener stopped the wake phrase for the reading.
			SettingsUtil.checkAndStartVoiceActivation(context);
			return;
		}
		reading = true;
		MainActivity.isReactingtoIncomingSMS = true;
		// Restored here because queueMessage may have overwritten the field for entries queued
		// after this one.
		lastPhoneNumber = entry[1];
		final boolean whatsApp = entry[0].startsWith(WHATSAPP_PREFIX);
		String text = whatsApp ? entry[0].substring(WHATSAPP_PREFIX.length()) : entry[0];
		MainActivity.textToSpeach(text, context, new OnGoogleTtsFinished() {
			@Override
			public void onSpeakDone() {
				SettingsUtil.AnswerPref answerPref = SettingsUtil.getAnswerPrefs(context);
				// Prefixed messages follow their own boolean setting, while others need an answer
				// preference of SMS or SMS_CALL.
				if (whatsApp ? SettingsUtil.getWhatsAppAnswerPrefs(context)
						: answerPref == SettingsUtil.AnswerPref.SMS || answerPref == SettingsUtil.AnswerPref.SMS_CALL) {
					Intent i = new Intent(context, MainActivity.class);
					i.putExtra("isReply", true);
					i.putExtra("isWhatsApp", whatsApp);
					// NEW_TASK is required to start an activity from a service context, and
					// SINGLE_TOP reuses a MainActivity already on top.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					context.startActivity(i);
				} else {
					finnishedResponse(context);
				}
			}
		}, null, null);
	}

	/**
	 * The current message is done: the next one is read, or the service stops when none is left.
	 */
	public static void finnishedResponse(Context context) {
		// Cleared before readNext so that the next entry can set both flags again.
		reading = false;
		MainActivity.isReactingtoIncomingSMS = false;
		readNext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
