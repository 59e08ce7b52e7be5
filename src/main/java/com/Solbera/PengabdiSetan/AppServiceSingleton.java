package com.Solbera.PengabdiSetan;

/**
 * Application-wide singleton for the app's services, created lazily through its holder.
 */
public class AppServiceSingleton {

    private AppServiceSingleton() {
    }

    static class Holder {
        /**
         * The holder loads on first use, so INSTANCE is built lazily and only once.
         */
        static final AppServiceSingleton INSTANCE = new AppServiceSingleton();
    }
}
