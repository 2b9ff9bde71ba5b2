/*
 * Stand-in for the Twilio Client SDK's PresenceEvent (see Twilio.java). The stand-in sends no
 * presence events; the app only logs one it receives.
 */
package com.twilio.client;

public class PresenceEvent {
}
