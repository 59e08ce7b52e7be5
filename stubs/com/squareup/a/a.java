package com.squareup.a;

/**
 * Stand-in for a library class whose real package could not be identified. The application
 * reads its shared instance at start-up and nothing else.
 */
public class a {
    public static final a a = new a();
}
