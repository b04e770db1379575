package my.alrilix.app

/**
 * Specialty-filter vocabulary — option validation and cuisine matching for
 * the map layers.
 */
object LayerFilters {

    // Named literal for the "show everything this layer returned" filter value.
    const val ALL = "all"

    // Cuisine chips the food layer accepts in addition to its listed options.
    val CUISINE_CHIPS = listOf("malay", "chinese", "indian")

    // Specialty constants named once.
    const val LOCAL = "local"
    const val CHINESE_FOOD = "chinese"
    const val INDIAN_FOOD = "indian"
    const val MALAY = "malay"
    const val FAST_FOOD = "fast_food"

    const val LOCAL_TOP = 10
    const val DISH = "dish:"
    const val FF = "ff:"

    val CUISINE_TOPS = listOf("halal", CHINESE_FOOD)
    val SUBS = listOf("local")
    private val SUB_RE = Regex("^(halal|chinese)/$LOCAL$")

    // Cuisines that count as local food.
    val LOCAL_CUISINES = setOf("chinese", "malay")

    // closed fast-food list: option id (after "ff:") to display name.
    val FAST_FOOD_BRANDS = listOf(
        "mcd" to "McDonald's", "kfc" to "KFC", "marrybrown" to "Marrybrown",
        "pizzahut" to "Pizza Hut", "dominos" to "Domino's", "texas" to "Texas Chicken",
        "aw" to "A&W", "burgerking" to "Burger King", "subway" to "Subway",
        "4fingers" to "4Fingers",
    )
    // detection regex per brand, matched against the lowercased name;
    // (?<![a-z]) / (?![a-z]) keep short brand names from matching inside words.
    private val FAST_FOOD_RE = mapOf(
        "mcd" to Regex("mcdonald|(?<![a-z])mcd(?![a-z])|麦当劳"),
        "kfc" to Regex("(?<![a-z])kfc(?![a-z])|kentucky|肯德基"),
        "marrybrown" to Regex("marry ?brown"),
        "pizzahut" to Regex("pizza hut|必胜客"),
        "dominos" to Regex("domino"),
        "texas" to Regex("texas chicken"),
        "aw" to Regex("(?<![a-z])a ?& ?w(?![a-z])"),
        "burgerking" to Regex("burger king"),
        "subway" to Regex("(?<![a-z])subway(?![a-z])"),
        "4fingers" to Regex("4 ?fingers"),
    )
    // place labels that mark a fast-food outlet regardless of brand.
    private val FAST_FOOD_LABELS = setOf("快餐", "Makanan segera", "Fast food")
    // script ranges, checked against the original (not lowercased) name.
    private val HAN = Regex("[\\u3400-\\u9FFF]")
    private val TAMIL = Regex("[\\u0B80-\\u0BFF]")
    private val ARABIC = Regex("[\\u0600-\\u06FF]")
    // name markers per cuisine, matched as whole words against the lowercased name.
    private val CHINESE = words("chinese", "kopitiam", "dim sum", "dimsum", "tim sum", "bak kut teh", "bak kut", "char kuey teow", "char koay teow", "wantan", "wan tan", "won ton", "yong tau foo", "yong tau fu", "claypot", "hainan", "hainanese", "teochew", "hokkien", "cantonese", "hakka", "szechuan", "sichuan", "mala", "hotpot", "hot pot", "steamboat", "lou wong", "loh mee", "pan mee", "chee cheong fun", "chicken rice", "roast duck", "char siew", "siew yoke", "noodle house", "tea house", "seafood restaurant", "kedai kopi", "ah", "kee", "seng", "huat", "heng", "hock", "fatt", "chong", "kian", "fook", "hwa", "loong")
    private val INDIAN = words("indian", "mamak", "nasi kandar", "banana leaf", "daun pisang", "curry house", "thosai", "tosai", "dosa", "tandoori", "tandoor", "naan", "biryani", "briyani", "beriani", "roti canai", "chapati", "chapatti", "punjabi", "chettinad", "saravana", "anjappar", "kanna curry", "pelita", "nasi beriani", "vadai", "masala", "tiffin", "bhavan", "maju")
    private val HALAL = words("halal", "muslim", "warung", "nasi lemak", "nasi campur", "nasi ayam", "ayam penyet", "ayam gepuk", "masakan", "mee rebus", "tomyam", "tom yam", "satay", "sate", "ikan bakar", "lemang", "soto", "laksa johor", "mee bandung", "roti john", "kak", "mak", "pak", "cik", "abang", "pakcik", "makcik", "tok", "haji", "hajjah", "selera", "kampung", "arab", "turkish", "kfc", "mcdonald", "mcdonald's", "marrybrown", "pizza hut", "domino's", "dominos", "subway", "a&w", "texas chicken", "secret recipe", "oldtown", "old town", "nando's", "nandos", "zus", "tealive", "richiamo", "baskin", "dunkin", "sushi king", "burger king", "4fingers", "family mart")
    private val CHAINS = words("kfc", "mcdonald", "mcdonald's", "marrybrown", "pizza hut", "domino's", "dominos", "subway", "a&w", "texas chicken", "secret recipe", "oldtown", "old town", "nando's", "nandos", "zus", "tealive", "richiamo", "baskin", "dunkin", "sushi king", "burger king", "4fingers", "family mart", "arab", "turkish")
    // signals that veto the halal tag.
    private val NOT_HALAL = words("pork", "babi", "bak kut", "char siew", "siew yoke", "beer", "pub")
    // markers that make a name halal even when it also reads Chinese.
    private val MAMAK = words("mamak", "nasi kandar", "maju", "pelita", "muslim", "halal")

    val FUEL_BRANDS = listOf(
        "petronas" to "Petronas", "shell" to "Shell", "petron" to "Petron",
        "caltex" to "Caltex", "bhp" to "BHPetrol",
    )

    /**
     * The first matching entry wins. Petron's trailing guard stops it matching inside "petronas".
     */
    private val FUEL_BRAND_RE = mapOf(
        "petronas" to Regex("petronas|ปตท|ป\\.ต\\.ท"),
        "shell" to Regex("(?<![a-z])shell|เชลล์"),
        "petron" to Regex("(?<![a-z])petron(?![a-z])"),
        "caltex" to Regex("caltex|คาลเท็กซ์"),
        "bhp" to Regex("bhp|(?<![a-z])bh petrol"),
    )

    /**
     * Food accepts ALL, "ff:" plus a FAST_FOOD_BRANDS id, and the CUISINE_CHIPS.
     */
    fun valid(kind: String, option: String): Boolean =
        option in options(kind) ||
            (kind == "food" && option.startsWith(FF) && option.removePrefix(FF) in FAST_FOOD_BRANDS.map { it.first }) ||
            (kind == "food" && option in CUISINE_CHIPS)

    // (query, cuisine list) for options that need a dedicated lookup; null otherwise
    fun specialty(option: String): Pair<String, String?>? = when {
        // "dish:laksa" gives ("laksa", null): the dish text is the query, with no cuisine list.
        option.startsWith(DISH) -> option.removePrefix(DISH) to null
        // Gives ("all", "chinese,malay"); setOf keeps the listed order.
        option == LOCAL -> ALL to LOCAL_CUISINES.joinToString(",")
        option == "chinese/local" -> ALL to "chinese"
        option == "halal/local" -> ALL to "malay"
        else -> null
    }

    // the top-level chip a dish's cuisine falls under
    fun cuisineTop(dishCuisine: String?): String = when (dishCuisine) {
        "chinese" -> "chinese"
        "malay" -> "halal"
        else -> "local"
    }

    // the menu topic a slot belongs to
    fun parent(option: String, dishCuisine: String?): String = when {
        // "ff:kfc" gives "fast_food". This is checked before the "/" split.
        option.startsWith(FF) -> FAST_FOOD
        // A dish specialty belongs to the cuisine it generalises.
        option.startsWith(DISH) -> cuisineTop(dishCuisine)
        // "halal/local" gives "halal".
        option.contains("/") -> option.substringBefore('/')
        else -> option
    }

    // dish cuisines that belong under a top-level option
    fun dishCuisines(option: String): Set<String> = when (option) {
        "halal" -> setOf("malay")
        "local" -> LOCAL_CUISINES
        "chinese" -> setOf("chinese")
        else -> emptySet()
    }

    // drawer catalogue the face chrome renders
    fun options(kind: String): List<String> = when (kind) {
        "ev" -> listOf(ALL, "ac", "ccs", "chademo")
        "fuel" -> listOf(ALL) + FUEL_BRANDS.map { it.first }
        "food" -> listOf(ALL)
        "lodging" -> listOf(ALL) + FoodTagText.STAY_TAGS
        else -> emptyList()
    }

    // chip label resolution: brand names pass through; everything else goes
    // through the text function
    fun label(option: String, text: (String) -> String): String =
        FUEL_BRANDS.firstOrNull { it.first == option }?.second
            ?: FAST_FOOD_BRANDS.firstOrNull { FF + it.first == option }?.second
            ?: text(option)

    fun fastFoodBrand(name: String): String? {
        val n = name.lowercase()
        // mapOf keeps insertion order, so when a name matches several brands the earliest entry
        // wins.
        return FAST_FOOD_RE.entries.firstOrNull { n.contains(it.value) }?.key
    }

    // whole-word alternation of the given literals
    private fun words(vararg w: String): Regex =
        Regex("(?<![a-z])(" + w.joinToString("|") { Regex.escape(it) } + ")(?![a-z])")

    // cuisines a place name implies
    fun cuisines(name: String): Set<String> {
        // Word lists match the lowercased name; script ranges use the original.
        val n = name.lowercase()
        val out = LinkedHashSet<String>()
        val notHalal = NOT_HALAL.containsMatchIn(n)
        if (HAN.containsMatchIn(name) || CHINESE.containsMatchIn(n)) {
            out.add("chinese")
        }
        if (TAMIL.containsMatchIn(name) || INDIAN.containsMatchIn(n)) {
            out.add("indian")
        }
        // Chinese is tested first because the halal test reads it. An explicit "halal", Arabic
        // script or a mamak marker tags halal even on a Chinese-reading name. Generic halal words
        // count only when no Chinese signal was found, so "Ah Seng Nasi Lemak" stays Chinese only.
        // Any NOT_HALAL word vetoes all of these.
        if (!notHalal && (n.contains("halal") || ARABIC.containsMatchIn(name) || MAMAK.containsMatchIn(n) ||
                ("chinese" !in out && HALAL.containsMatchIn(n)))
        ) {
            out.add("halal")
        }
        return out
    }

    // Malay food: tagged malay, or halal without Chinese/Indian, fast-food or chain signals
    fun malayFood(p: NearbyPlace): Boolean {
        // A malay tag wins outright, before any veto below.
        if ("malay" in p.tags) return true
        val c = cuisines(p.name)
        // Chinese or Indian signals, from the name or tags, and fast-food outlets are never Malay,
        // even when also halal.
        if ("chinese" in c || "indian" in c || "chinese" in p.tags || "indian" in p.tags ||
            p.label in FAST_FOOD_LABELS || fastFoodBrand(p.name) != null
        ) {
            return false
        }
        // Chain names also sit in HALAL, so cuisines tags them halal; this keeps them out of
        // Malay.
        if (CHAINS.containsMatchIn(p.name.lowercase())) return false
        return "halal" in c || "halal" in p.tags
    }

    fun fuelBrand(name: String): String? {
        val n = name.lowercase()
        return FUEL_BRAND_RE.entries.firstOrNull { n.contains(it.value) }?.key
    }

    fun keepPlace(p: NearbyPlace, option: String): Boolean {
        // "local" keeps every place here; specialty maps it to its own lookup with the
        // LOCAL_CUISINES list.
        if (option == ALL || option == LOCAL) return true
        if (p.kind == "food" && option.contains("/")) {
            val parts = option.split('/', limit = 2)
            val top = parts[0]
            val sub = parts[1]
            // Both halves must hold: "halal/local" keeps what "halal" keeps, while "chinese/x"
            // also needs p.sub == "x". With limit 2, any later slashes stay in the sub part.
            return keepPlace(p, top) && (sub == LOCAL || p.sub == sub)
        }
        // "local" has already returned and slashed options are handled above, so in practice only
        // "dish:" options reach this and keep every food place.
        if (p.kind == "food" && specialty(option) != null) return true
        if (p.kind == "food" && option == FAST_FOOD) {
            return p.label in FAST_FOOD_LABELS || fastFoodBrand(p.name) != null
        }
        if (p.kind == "food" && option.startsWith(FF)) {
            return fastFoodBrand(p.name) == option.removePrefix(FF)
        }
        if (p.kind == "food" && option == MALAY) return malayFood(p)
        if (p.kind == "food") {
            // A place tagged malay also passes the "halal" option, matching dishCuisines("halal").
            return option in p.tags || (option == "halal" && "malay" in p.tags) || option in cuisines(p.name)
        }
        // Gives an exact brand-key match; ALL has already returned.
        if (p.kind == "fuel") return fuelBrand(p.name) == option
        if (p.kind == "lodging") return option in p.tags
        // Other kinds ignore the option.
        return true
    }

    fun keepCharger(tier: String, types: Collection<String>, option: String): Boolean {
        if (option == ALL) return true
        // Known connector types override the power tier. An unrecognised option then keeps the
        // charger.
        if (types.isNotEmpty()) {
            return when (option) {
                "ac" -> "Type 2" in types || "Type 1" in types
                "ccs" -> "CCS2" in types || "CCS1" in types
                "chademo" -> "CHAdeMO" in types
                else -> true
            }
        }
        // no connector types known: fall back to the charger's power tier
        return when (option) {
            "ac" -> tier == "ac"
            "ccs" -> tier == "fast" || tier == "ultra"
            else -> false
        }
    }
}
