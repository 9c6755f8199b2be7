/*
 * Stand-in for the Unity player (the host program that loads these plug-ins).
 * It only holds the current activity and records the messages sent to Unity's game objects.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    public static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (messages) {
            messages.add(new String[]{gameObject, method, message});
        }
        System.out.println(gameObject + " " + method + " " + message);
    }
}
