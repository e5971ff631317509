package api;

/** Sends a request to the web app: the method name and its arguments, already JS literals. */
public interface ApiRequestSender {
	void sendRequest(String requestType, String... args);
}
