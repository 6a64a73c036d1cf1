package alarm

/**
 * Reads the simple selections the alarm provider understands: conditions such as "alarm_id=3"
 * joined by AND, each a column name, an operator and a value.
 */
object AlarmSelection {
    private fun params(filter: String): List<String> =
        filter.split(Regex("\\s+AND\\s+", RegexOption.IGNORE_CASE)).map { it.trim() }

    /**
     * Index of the condition on [name] with [operator], or -1.
     */
    @JvmStatic
    fun indexOfParam(filter: String, name: String, operator: String): Int {
        return params(filter).indexOfFirst { param ->
            val i = param.indexOf(operator)
            i > 0 && param.substring(0, i).trim() == name
        }
    }

    /**
     * The value of each condition after [operator], by condition index; "" for a condition with
     * another operator.
     */
    @JvmStatic
    fun splitParams(filter: String, operator: String): Array<String> {
        return params(filter).map { param ->
            val i = param.indexOf(operator)
            if (i < 0) "" else param.substring(i + operator.length).trim()
        }.toTypedArray()
    }
}
