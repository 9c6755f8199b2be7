/*
 * Builds a "method|data" string and delivers it to Unity's NativeCallbackReceiver object through
 * its OnNativeMessageReceived method. The Builder collects the method and data, build composes the
 * text once, and send posts it to the UI thread.
 */
package com.obnefen.verne.permissions;

import com.unity3d.player.UnityPlayer;

public class UnityMessage {
	private final static String unityCallbackMethod = "OnNativeMessageReceived";
	private final static String unityCallbackReceiver = "NativeCallbackReceiver";

	private final String nativeMessage;

	UnityMessage(String method, String data) {
		NativeMessage msg = new NativeMessage(method, data);
		nativeMessage = msg.message;
	}

	public void send() {
		// Delivery runs on the activity's UI thread, whatever thread calls send.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UnityPlayer.UnitySendMessage(unityCallbackReceiver, unityCallbackMethod, nativeMessage);
			}
		});
	}

	private class NativeMessage {
		public String message;

		public NativeMessage(String method, String data) {
			message = method + "|" + data;
		}
	}

	public static class Builder {
		String method;
		/**
		 * Defaults to empty, so a message without setData reads "method|".
		 */
		String data = "";

		public Builder setMethod(String method) {
			this.method = method;
			return this;
		}

		public Builder setData(String data) {
			this.data = data;
			return this;
		}

		public UnityMessage build() {
			return new UnityMessage(method, data);
		}
	}
}
