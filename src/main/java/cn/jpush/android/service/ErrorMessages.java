package cn.jpush.android.service;

/** Explains the codes with which the push server refuses a registration. */
final class ErrorMessages {
    private ErrorMessages() {
    }

    static String get(int code) {
        switch (code) {
            case 1005:
                return "the app key does not belong to this package";
            case 1006:
                return "the server refuses this app: the push service stops";
            case 1007:
                return "the server refuses this device id";
            default:
                return null;
        }
    }
}
