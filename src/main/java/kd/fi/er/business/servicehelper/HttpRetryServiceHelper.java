/*
 * Sends a JSON POST with retries through one shared HttpClient and turns the final failure into a
 * business exception.
 */
package kd.fi.er.business.servicehelper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * HTTP 请求，失败时重试
 */
public class HttpRetryServiceHelper {
    private static final Log logger = LogFactory.getLog(HttpRetryServiceHelper.class);

    private static final int RETRY_TIMES = 3;

    /**
     * One client serves all calls, with a five-second connect timeout; each request sets its own
     * ten-second timeout.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    /**
     * POST 一段 JSON 报文，返回响应报文。
     * 连接失败或服务端错误（5xx）时重试，共 3 次；仍失败或请求被拒（4xx）时抛出业务异常。
     */
    public static String PostData(String url, String jsonBody) {
        String error = null;
        // Attempts run from 1 to 3. A failed attempt i is followed by a pause of 200 × i ms, so
        // 200 ms after the first and 400 ms after the second.
        for (int i = 1; i <= RETRY_TIMES; i++) {
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10))
                        .header("Content-Type", "application/json;charset=UTF-8")
                        .POST(HttpRequest.BodyPublishers.ofString(jsonBody, StandardCharsets.UTF_8)).build();
                HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                // Any 2xx status counts as success: for example 201 / 100 is 2.
                if (response.statusCode() / 100 == 2) {
                    return response.body();
                }
                error = "HTTP " + response.statusCode();
                // A status below 500, such as 404, stops retrying at once, because resending the
                // same body would get the same reply; a 5xx status goes on to retry.
                if (response.statusCode() < 500) {
                    break;
                }
            } catch (IOException e) {
                // Connection failures and request timeouts arrive as IOException; they are
                // recorded and retried.
                error = String.valueOf(e);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag lets the caller see the interruption; no more
                // attempts are made.
                Thread.currentThread().interrupt();
                error = String.valueOf(e);
                break;
            }
            logger.info("POST {} 第{}次请求失败：{}", url, i, error);
            try {
                Thread.sleep(200L * i);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // error holds the last failure, for example "HTTP 503" after three 503 replies.
        throw new KDBizException(String.format("请求 %s 失败：%s", url, error));
    }
}
