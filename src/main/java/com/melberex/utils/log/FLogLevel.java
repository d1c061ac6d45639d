package com.melberex.utils.log;

public enum FLogLevel {

    V, D, I, W, E, WTF;

    /**
     * Order is V lowest to WTF highest; V allows everything, WTF only WTF.
     */
    public boolean allows(FLogLevel loggingLevel) {
        return this.compareTo(loggingLevel) <= 0;
    }
}
