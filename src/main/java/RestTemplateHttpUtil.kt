/*
 * Builds one JSON request from a config map, putting the template value into the body's
 * placeholder, then uses RestTemplate to send it to the configured url with the configured method.
 * It returns the string response, or logs the client failure and returns null.
 */
import org.slf4j.LoggerFactory
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.web.client.RestClientException
import org.springframework.web.client.RestTemplate

class RestTemplateHttpUtil {
    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     *  yaml의 url, method로 body의 ${template} 자리에 가공된 template을 넣어 요청
     *  서버에 연결할 수 없거나 오류 응답이면 null
     */
    fun restTemplateHttpCall(configData: LinkedHashMap<String, Any?>): ResponseEntity<String>? {
        val headers = HttpHeaders()
        headers.contentType = MediaType.APPLICATION_JSON
        // Any?.toString gives the text null for a missing key, so an absent template is inserted
        // as that word rather than failing here.
        val body = configData["body"].toString().replace("\${template}", configData["template"].toString())

        return try {
            RestTemplate().exchange(
                configData["url"].toString(),
                HttpMethod.valueOf(configData["method"].toString()),
                HttpEntity(body, headers),
                String::class.java
            )
        } catch (e: RestClientException) {
            logger.error("FOCS Firewall Plugin REST call failed: ${e.message}")
            null
        }
    }
}
