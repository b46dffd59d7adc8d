/*
 * Stand-in for Unity's UnityPlayer, so that the plug-in compiles and runs outside a Unity app.
 * It only prints what it is sent; the packaged jar leaves it out, as the Unity app supplies the
 * real class.
 */

package com.unity3d.player;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
