package com.elvalio.itelmobiledialer.media.socialbypass;

/**
 * State of the social bypass media path: mediaReceived is set once media arrives on the plain UDP
 * path (ReceiverThread).
 */
public class SocialBypassProvider {
    public static volatile boolean mediaReceived = false;
}
