package com.elvalio.itelmobiledialer.media.socialbypass;

/**
 * Empty class with no fields or methods.
 */
public class SocketPlaceholder {
}
