package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Unity engine's player: only the member that the plug-ins call. Each message
 * for the game is printed and kept in order, as "gameObject.method message".
 */
public class UnityPlayer {
  public static final List<String> messages = Collections.synchronizedList(new ArrayList<>());

  public static void UnitySendMessage(String gameObject, String method, String message) {
    System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
    messages.add(gameObject + "." + method + " " + message);
  }
}
