class FocsQuery {
    /**
     *  요청 이력 plugin_data 조회, 바인딩 인자는 history id 하나
     */
    fun selectPluginData(): String {
        return "SELECT plugin_data FROM focs_request_history WHERE history_id = CAST(? AS BIGINT)"
    }
}
