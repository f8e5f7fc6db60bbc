package messaging;

/**
 * 请求处理器
 */
public interface RequestHandler {
	/**
	 * 请求处理函数
	 */
    public void handle(Request request);
}
