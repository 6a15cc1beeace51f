import java.sql.ResultSet
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class FocsProvider {
    /**
     *  [resultSet]의 첫번째 행을 column명, 값(문자열)으로 변환. 행이 없으면 빈 Map
     */
    fun getMapResultSet(resultSet: ResultSet): LinkedHashMap<String, String> {
        val map = linkedMapOf<String, String>()

        if (resultSet.next()) {
            for (index in 1..resultSet.metaData.columnCount) {
                map[resultSet.metaData.getColumnLabel(index)] = resultSet.getString(index)
            }
        }

        return map
    }

    /**
     *  yyyy-MM-dd 날짜를 [timezone] 기준 그 날 0시의 ISO-8601 날짜시간으로 변환
     */
    fun reformedDateTime(value: String, timezone: String): String {
        return LocalDate.parse(value).atStartOfDay(ZoneId.of(timezone)).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    }
}
