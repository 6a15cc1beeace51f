/*
 * Runs one firewall plugin job from the command line. It loads settings from
 * configuration.properties, decrypts the database credentials, and reads the stored plugin_data
 * JSON for a history id. It then passes the chosen plugin's YAML config to RestTemplateHttpUtil
 * after rewriting the config's "template" entry into a JSON body string. The duplicate and
 * assessment plugins turn a header-plus-rows table into one object per row. The application-form
 * plugin first calls both of those plugins with its "FOCS-Rules" table, then merges their
 * responses, the rule rows and its other form fields into its own template. The shared props field
 * must be filled by readPropertyFile before any other step reads it.
 */
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.KotlinModule
import dto.PluginDto
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.sql.Connection
import java.sql.DriverManager
import java.util.Properties
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor
import org.slf4j.LoggerFactory

class Focs {
    /**
     * Filled only by readPropertyFile, so reading it earlier throws. standardPBEStringEncryptor
     * later overwrites its username and password entries with decrypted text.
     */
    private lateinit var props: Properties

    private val logger = LoggerFactory.getLogger(javaClass)
    /**
     * Shared JSON mapper used to parse plugin_data, reshape loose maps into typed ones and write
     * request bodies. With the empty-string feature, an empty JSON string read into an
     * object-typed target becomes null instead of failing.
     */
    private val mapper = ObjectMapper().registerModules(KotlinModule(), JavaTimeModule())
        .configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true)
    /**
     * One helper instance serves both date conversion of table columns and turning the JDBC result
     * set into a map.
     */
    private val focsProvider = FocsProvider()

    /**
     * Expects args[0] to be a plugin type value and args[1] a history id; with fewer than two
     * arguments it throws before any work. The map returned by activeHttpCall is not used here.
     */
    fun run(args: Array<String>) {
        logger.info("FOCS Firewall Plugin Module Start")

        val targetPlugin = args[0]
        val historyId = args[1]
        // Properties must be loaded before decryption, and credentials must be decrypted before
        // getPluginData opens the connection. A second decryption would feed already decrypted
        // text back to the encryptor, so this pair runs once per run.
        readPropertyFile()
        standardPBEStringEncryptor()

        // Null when no connection could be opened or the returned map has no plugin_data entry; an
        // empty value takes the same error branch below.
        val historyData = getPluginData(historyId)["plugin_data"]

        if (!historyData.isNullOrEmpty()) {
            val pluginDto = mapper.readValue(historyData, PluginDto::class.java)
            activeHttpCall(targetPlugin, pluginDto)
        } else {
            logger.error("FOCS Firewall Plugin Data Not Found")
        }

        logger.info("FOCS Firewall Plugin Module End")
    }

    /**
     *  [선택]된 플러그인명에 따른 플러그인별 yaml파일 읽기
     */
    private fun readYamlFile(targetPlugin: String): Any? {
        // Stays null for a plugin name matching none of the three types, or when reading fails;
        // activeHttpCall then skips the HTTP call.
        var yamlData: Any? = null
        // A separate YAML-backed mapper, since the shared mapper only reads JSON.
        val yamlReader = ObjectMapper(YAMLFactory())

        try {
            logger.debug("Read plugin configuration yaml file related ${targetPlugin}")

            when (targetPlugin) {
                FocsConstants.PluginType.APPLICATION_FORM.value -> {
                    yamlData =
                        yamlReader.readValue(File(FocsConstants.YamlTemplate.APPLICATION_FORM_CONFIG.value), LinkedHashMap::class.java)
                }
                FocsConstants.PluginType.DUPLICATE.value -> {
                    yamlData =
                        yamlReader.readValue(File(FocsConstants.YamlTemplate.DUPLICATE_CONFIG.value), LinkedHashMap::class.java)
                }
                FocsConstants.PluginType.ASSESSMENT.value -> {
                    yamlData =
                        yamlReader.readValue(File(FocsConstants.YamlTemplate.ASSESSMENT_CONFIG.value), LinkedHashMap::class.java)
                }
            }
        } catch (e: Exception) {
            // Any read or parse error is logged under this message and swallowed, so the method
            // returns null.
            logger.error("Plugin configuration yaml file not found")
            e.printStackTrace()
        }

        return yamlData
    }

    /**
     *  [DB]에 등록된 [plugin_data]로 플러그인실행에 필요한 데이터 가공
     *      @yamlData       : plugin Config 별 body Template
     *      @pluginDto      : plugin_data로 만든 PluginDto
     */
    private fun getConfigData(
        targetPlugin: String,
        yamlData: LinkedHashMap<String, Any?>,
        pluginDto: PluginDto
    ): LinkedHashMap<String, Any?> {

        // Mutates and returns the same yamlData map. Only its "template" entry is replaced by a
        // JSON string built for the plugin; every other entry, fixedProperty included, stays as
        // read. If the YAML has no template, nothing is replaced.
        val templateStruct = mapper.convertValue(
            yamlData["template"],
            object : TypeReference<LinkedHashMap<String, Any?>>() {})
        val fixedProperty = mapper.convertValue(
            yamlData["fixedProperty"],
            object : TypeReference<LinkedHashMap<String, Any?>>() {})

        templateStruct?.let {
            when (targetPlugin) {
                FocsConstants.PluginType.APPLICATION_FORM.value -> {
                    // For the application form, data is itself a map: its "FOCS-Rules" entry holds
                    // the rule table and its other entries are form fields.
                    val focsRules = mapper.convertValue(
                        pluginDto.data,
                        object : TypeReference<LinkedHashMap<String, Any>>() {})
                    yamlData["template"] = applicationFormTemplate(focsRules, it, fixedProperty)
                }
                FocsConstants.PluginType.DUPLICATE.value -> {
                    // The text must be a JSON array of string arrays whose first row holds the
                    // column names, or null, which gives no rows.
                    val data =
                        mapper.readValue(
                            pluginDto.data.toString(),
                            object : TypeReference<ArrayList<ArrayList<String>>>() {})
                    yamlData["template"] = duplicateTemplate(data, it)
                }
                // Takes the same table shape as the duplicate branch; only the template builder
                // differs.
                FocsConstants.PluginType.ASSESSMENT.value -> {
                    val data =
                        mapper.readValue(
                            pluginDto.data.toString(),
                            object : TypeReference<ArrayList<ArrayList<String>>>() {})
                    yamlData["template"] = assessmentTemplate(data, it)
                }
            }
        }

        return yamlData
    }

    /**
     *  [configuration.properties] 설정값 불러오기
     */
    private fun readPropertyFile() {
        logger.debug("Read Configuration file")

        // A fresh Properties object is created on every call, so calling again would drop the
        // decrypted credentials and restore the encrypted ones. The file path is relative to the
        // working directory.
        props = Properties()
        val configuration = File("configuration.properties")

        if (!configuration.canRead()) {
            logger.error("Can't open configuration file")
        }

        val configFis = FileInputStream(configuration)
        val configBis = BufferedInputStream(configFis)

        props.load(configBis)

        configBis.close()
        configFis.close()
    }

    /**
     *  [DB] connection, dbType이 postgresql일 때만 연결
     */
    private fun connection(): Connection? {
        // Returns null for any dbType other than postgresql or when connecting fails;
        // getPluginData then skips the query.
        var conn: Connection? = null

        try {
            when (props.getProperty("dbType")) {
                "postgresql" -> {
                    val url =
                        "jdbc:postgresql://${props.getProperty("host")}:${props.getProperty("port")}/${props.getProperty("database")}"
                    conn = DriverManager.getConnection(url, props.getProperty("username"), props.getProperty("password"))
                    // Auto-commit is off; the one caller shown runs a single SELECT and then
                    // closes the connection.
                    conn!!.autoCommit = false
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return conn
    }

    /**
     *  [Jasypt] 설정값에 명시된 암호화 알고리즘과 key를 이용한 복호화. 필요한 설정값 복호화
     */
    private fun standardPBEStringEncryptor() {
        // The algorithm name and password come from the algorithm and key properties. The username
        // and password properties must hold text encrypted with that same pair; otherwise decrypt
        // throws and the run stops.
        val encryptor = StandardPBEStringEncryptor()
        encryptor.setAlgorithm(props.getProperty("algorithm"))
        encryptor.setPassword(props.getProperty("key"))

        props.setProperty("username", encryptor.decrypt(props.getProperty("username")))
        props.setProperty("password", encryptor.decrypt(props.getProperty("password")))
    }


    /**
     *  플러그인별 Body Template
     */
    // 1. application-form-plugin
    private fun applicationFormTemplate(
        pluginData: LinkedHashMap<String, Any>,
        templateStruct: LinkedHashMap<String, Any?>,
        fixedProperty: LinkedHashMap<String, Any?>
    ): String {
        // Holds the FOCS-Rules value as text, or null when that entry is absent. setRulesParam
        // parses it with readValue, so the entry is expected to be a JSON string whose content is
        // the table text.
        var tableData: String? = null
        val applicationDataMap = LinkedHashMap<String, Any?>()

        val templates =
            mapper.convertValue(templateStruct, object : TypeReference<LinkedHashMap<String, LinkedHashMap<String, Any>>>() {})
        val fixedProperties =
            mapper.convertValue(fixedProperty, object : TypeReference<LinkedHashMap<String, LinkedHashMap<String, String>>>() {})

        // Splits the form data: FOCS-Rules goes to the rules pipeline, and every other key is
        // copied for the application template.
        pluginData.forEach { property ->
            if (property.key == "FOCS-Rules") {
                tableData = property.value.toString()
            } else {
                applicationDataMap[property.key] = property.value
            }
        }

        // Order matters here. setRulesParam triggers the assessment and duplicate calls, and the
        // rule list built from their results is then embedded into the application parameters. The
        // application body is therefore written last.
        val rulesTemplate = templates["rulesTemplate"]
        val rulesParam = setRulesParam(tableData, fixedProperties["rulesTemplate"])
        val ruleProperty = setRulesTemplateStruct(rulesTemplate, rulesParam)

        val applicationTemplate = templates["applicationTemplate"]
        val applicationParam = setApplicationParam(applicationDataMap, ruleProperty, fixedProperties["applicationTemplate"])

        return setApplicationTemplateStruct(applicationTemplate, applicationParam)
    }

    // 2. duplicate-plugin
    private fun duplicateTemplate(DRTableData: ArrayList<ArrayList<String>>?, templateStruct: LinkedHashMap<String, Any?>): String {
        // duplicateTemplate and assessmentTemplate differ only in which YAML template reaches
        // them; both pass the rows through reformatDRTableData, so date columns are converted.
        return setTemplateStruct(reformatDRTableData(DRTableData), templateStruct)
    }

    // 3. assessment-plugin
    private fun assessmentTemplate(DRTableData: ArrayList<ArrayList<String>>?, templateStruct: LinkedHashMap<String, Any?>): String {
        return setTemplateStruct(reformatDRTableData(DRTableData), templateStruct)
    }

    /**
     *  Table Data [reformedData]를 REST API Body Template [templateStruct]양식에 맞게 구조변경
     */
    private fun setTemplateStruct(
        reformedData: ArrayList<LinkedHashMap<String, Any?>>?,
        templateStruct: LinkedHashMap<String, Any?>?
    ): String {
        // Template entries map output field names to column names. A column becomes a field only
        // where some template value equals its name, so unmapped columns are dropped, and template
        // fields without a matching column are absent from that row's object.
        val arrayList = arrayListOf<LinkedHashMap<String, Any?>>()

        reformedData?.forEach {
            val map = linkedMapOf<String, Any?>()

            it.forEach { property ->
                templateStruct?.forEach {
                    if (property.key == it.value) {
                        when (it.key) {
                            "sources", "destinations", "services" -> {
                                // Split on commas without trimming: "a,b" gives ["a","b"], while
                                // "a, b" gives ["a"," b"].
                                val innerArrayList = arrayListOf<String>()
                                property.value.toString().split(",").forEach {
                                    innerArrayList.add(it)
                                }
                                map[it.key] = innerArrayList
                            }
                            else -> map[it.key] = property.value
                        }
                    }
                }
            }
            // Each row adds one object, even an empty {} when it matches no template entry. Two
            // rows end as "{...},{...}", and no rows end as an empty string, since "[]" loses both
            // brackets.
            arrayList.add(map)
        }

        // [{...},{...}] -> '[', ']' 제거 : {...},{...}
        return mapper.writeValueAsString(arrayList).removeSurrounding("[", "]")
    }

    /**
     *  [tableData]에서 첫번째 ArrayList는 column명, 나머지는 column명에 대응되는 데이터
     *  [시작일], [만료일]의 경우 timezone 설정값에 맞춰 날짜 형식 변환
     */
    private fun reformatDRTableData(DRTableData: ArrayList<ArrayList<String>>?): ArrayList<LinkedHashMap<String, Any?>> {
        // Row 0 gives the column names, and each later row is paired with them by position. For
        // example, [["src","dst"],["a","b"]] becomes [{src=a, dst=b}]. Values past the last header
        // are ignored, and a short row lacks the trailing keys. Null or empty input returns an
        // empty list.
        val arrayList = arrayListOf<LinkedHashMap<String, Any?>>()
        val keySet = linkedSetOf<String>()

        if (!DRTableData.isNullOrEmpty()) {
            DRTableData.forEachIndexed { index, it ->
                if (index == 0) it.forEach { keySet.add(it) }
                else {
                    val map = linkedMapOf<String, Any?>()

                    // With an empty header row, each data row still adds an empty map.
                    if (keySet.isNotEmpty()) {
                        keySet.forEachIndexed { keyIndex, key ->
                            it.forEachIndexed { valueIndex, value ->
                                if (keyIndex == valueIndex) {
                                    // The two date columns are converted with the timezone
                                    // property, so props must already be loaded; all other values
                                    // stay strings.
                                    when (key) {
                                        "시작일", "만료일" -> map[key] =
                                            focsProvider.reformedDateTime(value, props.getProperty("timezone"))
                                        else -> map[key] = value
                                    }
                                }
                            }
                        }
                    }

                    arrayList.add(map)
                }
            }
        }

        return arrayList
    }

    /**
     *  1. 선택된 플러그인 yaml파일 읽고
     *  2. 읽은값을 map형태로 캐스팅
     *  3. 가공된 데이터가 추가된 Template으로 RestAPI 실행
     */
    private fun activeHttpCall(targetPlugin: String, pluginDto: PluginDto): LinkedHashMap<String, Any?>? {
        // setRulesParam calls back into this method for the assessment and duplicate plugins while
        // an application-form body is being built. One application-form run therefore makes three
        // restTemplateHttpCall calls, each re-reading its YAML file.
        val restTemplateHttpUtil = RestTemplateHttpUtil()
        // convertValue passes null through, so a missing or failed YAML read leaves yamlData null,
        // and the method returns null without any call.
        val yamlData: LinkedHashMap<String, Any?>? = mapper.convertValue(readYamlFile(targetPlugin), object : TypeReference<LinkedHashMap<String, Any?>>() {})

        var responseResult: LinkedHashMap<String, Any?>? = null

        yamlData?.let {
            val configData = getConfigData(targetPlugin, it, pluginDto)
            val response = restTemplateHttpUtil.restTemplateHttpCall(configData)
            // A null response leaves the result null. Otherwise the body must be JSON object text,
            // which becomes the returned map.
            if (response != null) {
                responseResult = mapper.readValue(response.body as String, object : TypeReference<LinkedHashMap<String, Any?>>() {})
            }
        }

        return responseResult
    }

    private fun getPluginData(historyId: String): LinkedHashMap<String, String> {
        // Binds historyId as the only query parameter and returns the row as converted by
        // focsProvider, or an empty map when no connection is available. Closing the statement
        // also closes its result set, and the connection is closed after this one query.
        val focsQuery = FocsQuery()

        val conn = connection()
        var pluginData = linkedMapOf<String, String>()

        conn?.let {
            val pluginDataQuery = it.prepareStatement(focsQuery.selectPluginData())
            pluginDataQuery.setString(1, historyId)
            val resultSet = pluginDataQuery.executeQuery()

            pluginData = focsProvider.getMapResultSet(resultSet)

            pluginDataQuery.close()
            conn.close()
        }

        return pluginData
    }

    /**
     * rulesParam의 tableData 행마다 rulesTemplate 양식에 맞춰 Map 생성
     * 1. 행에 템플릿 값에 해당되는 데이터가 있으면 입력 (destIp, srcIp, service는 ',' 기준으로 나눠 목록으로 입력)
     * 2. changeDataMap에 key에 해당되는 데이터가 있으면 입력, key 항목은 순번 입력
     * 3. 나머지는 fixedProperty 값과 같을 때만 그대로, 아니면 빈 문자열 입력
     */
    private fun setRulesTemplateStruct(rulesTemplate: LinkedHashMap<String, Any>?, rulesParam: LinkedHashMap<String, Any?>): ArrayList<LinkedHashMap<String, Any?>> {
        val arrayList = arrayListOf<LinkedHashMap<String, Any?>>()

        val changeDataMap = mapper.convertValue(rulesParam["changeDataMap"], object : TypeReference<LinkedHashMap<String, Any?>>() {})
        val tableData = mapper.convertValue(
            rulesParam["tableData"],
            object : TypeReference<ArrayList<LinkedHashMap<String, Any?>>>() {})
        val fixedProperty = mapper.convertValue(
            rulesParam["fixedProperty"],
            object : TypeReference<LinkedHashMap<String, Any?>>() {})

        // Numbers rules 1, 2, 3 across rows. A number is used only when a row's "key" field
        // reaches the counter branch, so three rows without a "key" column get 1, 2 and 3.
        var count = 1
        if (!tableData.isNullOrEmpty()) {
            tableData.forEach { dataMap ->
                val map = linkedMapOf<String, Any?>()

                rulesTemplate?.forEach { property ->
                    val value = property.value
                    // The row is looked up with the raw template value, so only string template
                    // values name columns. A list value never matches and falls to the later
                    // branches.
                    if (dataMap[value] != null) {
                        val arrayList = arrayListOf<LinkedHashMap<String, Any?>>()

                        if (property.key == "destIp" || property.key == "srcIp" || property.key == "service") {
                            // "a,b" under srcIp or destIp gives [{address=a},{address=b}]; under
                            // service it gives [{formattedValue=a},{formattedValue=b}].
                            val propertyKey = if (property.key == "service") "formattedValue" else "address"

                            mapper.convertValue(dataMap[value], String::class.java).split(",").forEach {
                                val map = linkedMapOf<String, Any?>()

                                map[propertyKey] = it

                                arrayList.add(map)
                            }

                            map[property.key] = arrayList
                        } else {
                            map[property.key] = mapper.convertValue(dataMap[value], Any::class.java)
                        }
                    } else {
                        // changeDataMap holds complianceResults and duplicationResult from
                        // setRulesParam. A template key with one of those names receives the whole
                        // response map, and every row gets the same one. A null response falls
                        // through to the later branches.
                        if (changeDataMap[property.key] != null) {
                            map[property.key] = mapper.convertValue(changeDataMap[property.key], object : TypeReference<Any?>() {})
                        } else {
                            if (property.key == "key") {
                                map[property.key] = count
                                count++
                            } else {
                                // For a list of maps, each inner entry keeps its value only if
                                // fixedProperty has the same key with an equal value; otherwise
                                // the entry becomes "".
                                if (property.value is ArrayList<*>) {
                                    val arrayList = arrayListOf<LinkedHashMap<String, Any?>>()

                                    mapper.convertValue(property.value, object : TypeReference<ArrayList<LinkedHashMap<String, Any?>>>() {}).forEach {
                                        val map = linkedMapOf<String, Any?>()
                                        val value = mapper.convertValue(it, object : TypeReference<LinkedHashMap<String, Any?>>() {})

                                        value.forEach {
                                            if (fixedProperty[it.key] == it.value) {
                                                map[it.key] = it.value
                                            } else {
                                                map[it.key] = ""
                                            }
                                        }

                                        arrayList.add(map)
                                    }

                                    map[property.key] = arrayList
                                } else {
                                    // For a scalar, the template pair action: x stays only when
                                    // fixedProperty maps action to x; otherwise action becomes "".
                                    if (fixedProperty[property.key] == property.value) {
                                        map[property.key] = property.value
                                    } else {
                                        map[property.key] = ""
                                    }
                                }
                            }
                        }
                    }
                }

                arrayList.add(map)
            }
        }

        return arrayList
    }

    /**
     * 1. applicationTemplate 값의 Object Type [ArrayList<*>, LinkedHashMap<*, *>, 그 외] 체크
     * 2. 템플릿 값이 changeDataMap의 key값이면 해당 값 Any형태로 등록
     *    fixedProperty 값과 같으면 템플릿 값 그대로, 아니면 빈 문자열 등록
     */
    private fun setApplicationTemplateStruct(templateStruct: LinkedHashMap<String, Any>?, applicationParam: LinkedHashMap<String, Any?>): String {
        // Each template value is used as a lookup key into changeDataMap, which holds the form
        // fields plus FOCS-Rules, so a template value "FOCS-Rules" receives the built rule list. A
        // value not found stays only when fixedProperty maps the same key to the value's text;
        // toString lets numbers and booleans match string entries. For example, template
        // {"rules":"FOCS-Rules","type":"x"} with fixedProperty {"type":"x"} gives
        // {"rules":[...],"type":"x"}.
        val changeDataMap = mapper.convertValue(applicationParam["changeDataMap"], object : TypeReference<LinkedHashMap<String, Any?>>() {})
        val fixedProperty = mapper.convertValue(applicationParam["fixedProperty"], object : TypeReference<LinkedHashMap<String, Any?>>() {})
        val totalMap = linkedMapOf<String, Any?>()

        templateStruct?.forEach {
            when (it.value) {
                is ArrayList<*> -> {
                    val arrayList = arrayListOf<LinkedHashMap<String, Any?>>()

                    (it.value as ArrayList<*>).forEach {
                        val innerMap = linkedMapOf<String, Any?>()
                        val value = mapper.convertValue(it, object : TypeReference<LinkedHashMap<String, Any>>() {})

                        value.forEach {
                            if (changeDataMap[it.value] != null) {
                                innerMap[it.key] = mapper.convertValue(changeDataMap[it.value], Any::class.java)
                            } else {
                                if (fixedProperty[it.key] == it.value.toString()) {
                                    innerMap[it.key] = it.value
                                } else {
                                    innerMap[it.key] = ""
                                }
                            }
                        }

                        arrayList.add(innerMap)
                    }

                    totalMap[it.key] = arrayList
                }
                is LinkedHashMap<*, *> -> {
                    val innerMap = linkedMapOf<String, Any?>()

                    mapper.convertValue(
                        it.value,
                        object : TypeReference<LinkedHashMap<String, Any>>() {}).forEach {
                        if (changeDataMap[it.value] != null) {
                            innerMap[it.key] = mapper.convertValue(changeDataMap[it.value], Any::class.java)
                        } else {
                            if (fixedProperty[it.key] == it.value.toString()) {
                                innerMap[it.key] = it.value
                            } else {
                                innerMap[it.key] = ""
                            }
                        }
                    }

                    totalMap[it.key] = innerMap
                }
                else -> {
                    if (changeDataMap[it.value] != null) {
                        totalMap[it.key] = mapper.convertValue(changeDataMap[it.value], Any::class.java)
                    } else {
                        if (fixedProperty[it.key] == it.value.toString()) {
                            totalMap[it.key] = it.value
                        } else {
                            totalMap[it.key] = ""
                        }
                    }
                }
            }
        }

        // Unlike setTemplateStruct, the whole object is written with its braces.
        return mapper.writeValueAsString(totalMap)
    }

    /**
     * setRulesTemplateStruct에서 반환된 ruleProperty를 [FOCS-Rules]로 applicationDataMap에 넣고
     * changeDataMap, fixedProperty로 묶어 반환
     */
    private fun setApplicationParam(applicationDataMap: LinkedHashMap<String, Any?>, ruleProperty: ArrayList<LinkedHashMap<String, Any?>>, fixedProperty: LinkedHashMap<String, String>?): LinkedHashMap<String, Any?> {
        // The map passed in is modified, not copied. It never holds FOCS-Rules before this line,
        // because applicationFormTemplate routed that entry to tableData.
        val applicationParam = linkedMapOf<String, Any?>()

        applicationDataMap["FOCS-Rules"] = mapper.convertValue(ruleProperty, object : TypeReference<ArrayList<LinkedHashMap<String, Any?>>>() {})
        applicationParam["changeDataMap"] = applicationDataMap
        applicationParam["fixedProperty"] = mapper.convertValue(fixedProperty, object : TypeReference<LinkedHashMap<String, Any?>>() {})

        return applicationParam
    }

    /**
     * tableData로 assessment, duplicate 플러그인을 실행한 결과를 changeDataMap에 담고
     * fixedProperty와 가공한 tableData를 함께 rulesParam으로 반환
     */
    private fun setRulesParam(tableData: String?, fixedProperty: LinkedHashMap<String, String>?): LinkedHashMap<String, Any?> {
        val rulesParam = linkedMapOf<String, Any?>()

        // init : 항상 .toString()으로 데이터를 넘긴다
        val rulesDataMap = linkedMapOf<String, Any?>()
        val pluginDto = PluginDto(data = tableData.toString())

        // Both calls share one PluginDto and run before the blank check below, so they happen even
        // without a FOCS-Rules entry. In that case data is the text "null", which each plugin
        // parses as an empty table.
        rulesDataMap["complianceResults"] = activeHttpCall(FocsConstants.PluginType.ASSESSMENT.value, pluginDto)
        rulesDataMap["duplicationResult"] = activeHttpCall(FocsConstants.PluginType.DUPLICATE.value, pluginDto)

        rulesParam["changeDataMap"] = rulesDataMap
        rulesParam["fixedProperty"] = mapper.convertValue(fixedProperty, object : TypeReference<LinkedHashMap<String, Any?>>() {})

        if (!tableData.isNullOrBlank()) {
            // The table is parsed again here, separately from the plugin calls, and its date
            // columns are converted. Without this key, setRulesTemplateStruct returns an empty
            // rule list.
            rulesParam["tableData"] = reformatDRTableData(mapper.readValue(tableData, object : TypeReference<ArrayList<ArrayList<String>>>() {}))
        }

        return rulesParam
    }
}

/**
 * Expects the plugin type and the history id as the first two arguments.
 */
fun main(args: Array<String>) {
    Focs().run(args)
}
