package com.Solbera.PengabdiSetan;

/**
 * Application-wide singleton, created lazily through its holder.
 */
public class AppSingleton {

    private AppSingleton() {
    }

    static class Holder {
        /**
         * The holder loads on first use, so INSTANCE is built lazily and only once.
         */
        static final AppSingleton INSTANCE = new AppSingleton();
    }
}
