package id.norlavan.kacapisuling;

/**
 * Callers ask without a Context, so there is no ConnectivityManager to consult: every answer is
 * yes. A download started without a network fails in FileDownloader and ends in ERROR.
 */
final class NetworkChecker {

    private NetworkChecker() {
    }

    static boolean isConnected() {
        return true;
    }

    static boolean isCacheAllowed() {
        return true;
    }

    static boolean isDeleteAllowed() {
        return true;
    }
}
