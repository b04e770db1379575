package my.alrilix.app

/**
 * 单条预警：类型 + 区名 + 锚点 + 多边形索引。
 */
data class WeatherAlert(
    val kind: String,
    val district: String,
    val at: LonLat,
    val shapeIndex: Int,
)
