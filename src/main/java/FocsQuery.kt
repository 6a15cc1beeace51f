class FocsQuery {
    /**
     *  [historyId]에 해당하는 요청 이력의 plugin_data 조회
     */
    fun selectPluginData(): String {
        return "SELECT plugin_data FROM focs_request_history WHERE history_id = CAST(? AS BIGINT)"
    }
}
