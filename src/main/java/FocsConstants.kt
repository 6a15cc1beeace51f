class FocsConstants {
    /**
     *  실행 인자로 받는 플러그인명
     */
    enum class PluginType(val value: String) {
        APPLICATION_FORM("application-form-plugin"),
        DUPLICATE("duplicate-plugin"),
        ASSESSMENT("assessment-plugin")
    }

    /**
     *  플러그인별 yaml파일 경로 (실행 폴더 기준)
     */
    enum class YamlTemplate(val value: String) {
        APPLICATION_FORM_CONFIG("config/application-form-plugin.yaml"),
        DUPLICATE_CONFIG("config/duplicate-plugin.yaml"),
        ASSESSMENT_CONFIG("config/assessment-plugin.yaml")
    }
}
