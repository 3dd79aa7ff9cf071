package gateway;

/**
 * Stand-in for the app's server: a refused request. GatewayServer answers it as
 * {"error": message}, plus {flag: true} when a flag is given ("login_required", "sync").
 */
class Fail extends RuntimeException {
    final String flag;

    Fail(String message) {
        this(message, null);
    }

    Fail(String message, String flag) {
        super(message);
        this.flag = flag;
    }
}
