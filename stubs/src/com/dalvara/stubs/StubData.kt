// Stand-in replacement of the app's business server, for the tests and the start command.
// This file: the in-memory state (loaded from stubs/seed.json), JSON helpers, record views and the
// computations (stock, balances, receivables, idempotency, approvals) that every answer is built from.
package com.dalvara.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import java.util.UUID

class Fail(val status: Int, msg: String) : RuntimeException(msg)

fun fail(status: Int, msg: String): Nothing = throw Fail(status, msg)

val ID_RE = Regex("[A-Za-z0-9-]{1,80}")
val ZERO: BigDecimal = BigDecimal.ZERO
const val NO_BRANCH = "__shamel_unassigned_branch__"
const val NO_RIGHT = "لا تملك صلاحية لهذه العملية"
const val NO_PATH = "المسار غير موجود"
const val KEY_REUSED = "مفتاح التكرار مستخدم لطلب مختلف"
val PERSONAL = setOf("personal_debtor", "personal_creditor")
val PERSONAL_SIGN = mapOf(
  "personal_loan" to 1, "personal_receivable_opening" to 1, "personal_repayment" to -1,
  "personal_borrowing" to -1, "personal_payable_opening" to -1, "personal_payable_payment" to 1,
)

fun money(x: BigDecimal): String = x.setScale(2, RoundingMode.HALF_UP).toPlainString()
fun qty(x: BigDecimal): String = if (x.signum() == 0) "0" else x.stripTrailingZeros().toPlainString()
fun dec(v: Any?): BigDecimal? = if (v is Number || v is String) v.toString().trim().toBigDecimalOrNull() else null
fun today(): String = LocalDate.now().toString()
fun now(): String = Instant.now().toString()
fun newId(): String = UUID.randomUUID().toString()
fun arr(items: Collection<Any?>) = JSONArray(items)
fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { (k, v) -> if (v != null) put(k, v) } }
fun copy(o: JSONObject) = JSONObject(o.toString())

/** Trimmed string value, or null when absent, JSON null or blank (never the text "null"). */
fun JSONObject.str(k: String): String? = if (isNull(k)) null else optString(k).trim().ifEmpty { null }
fun JSONObject.dec(k: String): BigDecimal = dec(opt(k)) ?: ZERO
val JSONObject.id: String get() = optString("id")
fun JSONObject.pick(vararg keys: String) = JSONObject().also { o -> keys.forEach { if (!isNull(it)) o.put(it, get(it)) } }
fun JSONArray.objs(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
fun JSONArray.strs(): List<String> = (0 until length()).mapNotNull { if (isNull(it)) null else optString(it).ifBlank { null } }

/** The first of [keys] present as a non-blank value, as a non-negative decimal; 422 when it is not one. */
fun JSONObject.amount(vararg keys: String): BigDecimal? {
  for (k in keys) {
    val raw = opt(k)
    if (raw == null || raw == JSONObject.NULL || raw.toString().isBlank()) continue
    val v = dec(raw) ?: fail(422, "قيمة غير صالحة: $k")
    if (v.signum() < 0) fail(422, "القيمة لا يمكن أن تكون سالبة: $k")
    return v
  }
  return null
}

fun JSONObject.positive(vararg keys: String): BigDecimal = amount(*keys)?.takeIf { it.signum() > 0 } ?: fail(422, "أدخل مبلغًا أو كمية أكبر من صفر")
fun cents(v: BigDecimal) = v.also { if (it.stripTrailingZeros().scale() > 2) fail(422, "المبلغ يقبل منزلتين عشريتين فقط") }

/** Key-order independent text of a JSON value, used to tell a retry from a different request. */
fun canon(v: Any?): String = when (v) {
  is JSONObject -> v.keys().asSequence().sorted().joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canon(v.opt(it)) }
  is JSONArray -> (0 until v.length()).joinToString(",", "[", "]") { canon(v.opt(it)) }
  is String -> JSONObject.quote(v)
  else -> v.toString()
}

class Res(val status: Int, val body: JSONObject, val cookie: String? = null)
class Stored(val fp: String, val status: Int, val text: String)
class Pending(val userId: String, val fp: String, val action: () -> Res)

class StubData(seed: JSONObject) {
  val company: JSONObject = seed.getJSONObject("company")
  val workspace: JSONObject = seed.getJSONObject("workspace")
  val users = seed.getJSONArray("users").objs()
  val warehouses = seed.getJSONArray("warehouses").objs()
  val points = seed.getJSONArray("salesPoints").objs()
  val products = seed.getJSONArray("products").objs().toMutableList()
  val customers = seed.getJSONArray("customers").objs().toMutableList()
  val suppliers = seed.getJSONArray("suppliers").objs().toMutableList()
  val cashboxes = seed.getJSONArray("cashboxes").objs()
  val banks = seed.getJSONArray("bankAccounts").objs()
  val sales = mutableListOf<JSONObject>()
  val purchases = mutableListOf<JSONObject>()
  val movements = mutableListOf<JSONObject>()
  val orders = mapOf("production-orders" to mutableListOf<JSONObject>(), "mixing-orders" to mutableListOf())
  val stock = HashMap<String, BigDecimal>()

  // Sessions, idempotency and the test controls; all of it goes back to empty on reset.
  val sessions = HashMap<String, String>()
  val idem = HashMap<String, Stored>()
  val approvals = LinkedHashMap<String, Pending>()
  val approvedKeys = HashSet<String>()
  var hold = false
  var forcedConflicts = 0
  var pageCap = 500

  init {
    for (p in products) {
      val s = p.optJSONObject("stock") ?: JSONObject()
      p.remove("stock")
      s.keys().forEach { w -> move("opening", p, w, s.dec(w), "رصيد افتتاحي") }
    }
    for (c in customers) {
      val tx = c.optJSONArray("debtTransactions") ?: JSONArray()
      tx.objs().forEach { t -> if (t.str("id") == null) t.put("id", newId()); if (t.str("date") == null) t.put("date", today()) }
      c.put("debtTransactions", tx)
    }
  }

  companion object {
    fun load(): StubData {
      val file = File(System.getProperty("stubs.seed", "stubs/seed.json"))
      return StubData(JSONObject(file.readText(Charsets.UTF_8)))
    }
  }

  val generation: Int get() = company.optInt("syncGeneration", 1)
  val modules: List<String> get() = company.getJSONArray("enabledModules").strs()

  fun user(id: String) = users.first { it.id == id }
  fun can(u: JSONObject, module: String, action: String) =
    u.optJSONObject("permissions")?.optJSONArray(module)?.strs()?.contains(action) == true

  fun need(u: JSONObject, module: String, action: String) {
    if (!can(u, module, action)) fail(403, NO_RIGHT)
  }

  fun needModule(m: String) {
    if (m !in modules) fail(403, "هذه الميزة غير مفعّلة للشركة")
  }

  fun warehouseIds(u: JSONObject): List<String> = u.optJSONArray("warehouseIds")?.strs().orEmpty()
  fun warehouse(id: String?) = warehouses.firstOrNull { it.id == id }
  fun accessibleWarehouse(u: JSONObject, id: String?, status: Int = 422): JSONObject =
    warehouse(id)?.takeIf { it.id in warehouseIds(u) } ?: fail(status, "المستودع غير متاح لهذا المستخدم")

  fun inBranch(u: JSONObject, o: JSONObject) = o.str("branchId") == null || o.str("branchId") == u.str("branchId")
  fun cashbox(u: JSONObject, id: String?) =
    cashboxes.firstOrNull { it.id == id && it.optBoolean("isActive", true) && inBranch(u, it) }
      ?: fail(422, "لا يوجد صندوق نشط بهذا المعرّف في فرعك")

  fun bank(id: String?) = banks.firstOrNull { it.id == id && it.optBoolean("isActive", true) } ?: fail(422, "الحساب البنكي غير موجود")
  fun product(id: String?, status: Int = 422) = products.firstOrNull { it.id == id } ?: fail(status, "الصنف غير موجود")
  fun customer(id: String?, status: Int = 422) = customers.firstOrNull { it.id == id } ?: fail(status, "العميل غير موجود")
  fun supplier(id: String?, status: Int = 422) = suppliers.firstOrNull { it.id == id } ?: fail(status, "المورد غير موجود")

  /** Honours a client-chosen id when it is valid and unused; otherwise makes one. */
  fun clientId(b: JSONObject, taken: List<JSONObject>): String {
    val id = b.str("id") ?: return newId()
    if (!ID_RE.matches(id)) fail(422, "معرّف غير صالح")
    if (taken.any { it.id == id }) fail(409, "المعرّف مستخدم مسبقًا")
    return id
  }

  // ---- stock ----
  fun stockOf(p: String, w: String) = stock["$p|$w"] ?: ZERO
  fun totalStock(p: String) = warehouses.fold(ZERO) { a, w -> a + stockOf(p, w.id) }

  fun move(type: String, p: JSONObject, w: String, q: BigDecimal, ref: String, date: String = today()) {
    if (q.signum() == 0) return
    stock["${p.id}|$w"] = stockOf(p.id, w) + q
    movements += obj(
      "id" to newId(), "date" to date, "createdAt" to now(), "type" to type, "productId" to p.id,
      "productName" to p.str("name"), "unit" to p.str("unit"), "warehouseId" to w,
      "warehouseName" to warehouse(w)?.str("name"), "quantity" to qty(q), "reference" to ref,
    )
  }

  /** 409 unless the warehouse holds every product's summed quantity. */
  fun checkStock(lines: List<Pair<JSONObject, BigDecimal>>, w: String) {
    lines.groupBy { it.first.id }.forEach { (pid, ls) ->
      val need = ls.fold(ZERO) { a, l -> a + l.second }
      val have = stockOf(pid, w)
      if (need > have) fail(409, "الكمية غير متوفرة في المستودع: ${ls[0].first.str("name")} (المتاح ${qty(have)})")
    }
  }

  // ---- balances ----
  fun byCurrency(pairs: List<Pair<String, BigDecimal>>): Map<String, BigDecimal> =
    pairs.groupBy({ it.first }, { it.second }).mapValues { (_, v) -> v.fold(ZERO, BigDecimal::add) }.toSortedMap()

  fun currencyObj(m: Map<String, BigDecimal>) = JSONObject().apply { m.forEach { (c, v) -> put(c, money(v)) } }
  fun open(list: List<JSONObject>) = list.filter { it.optString("status") != "cancelled" && it.dec("remainingAmount").signum() > 0 }

  /** What the customer owes per currency: open invoices plus opening balances less unallocated payments. */
  fun receivables(c: JSONObject): Map<String, BigDecimal> = byCurrency(
    open(sales).filter { it.optString("customerId") == c.id }.map { it.optString("currency") to it.dec("remainingAmount") } +
      c.getJSONArray("debtTransactions").objs().filter { it.optString("type") !in PERSONAL_SIGN }.map { t ->
        val a = t.dec("amount")
        val type = t.optString("type")
        t.optString("currency") to if (type == "payment" || type == "refund") (a - t.dec("invoiceAllocatedAmount")).max(ZERO).negate() else a
      },
  )

  /** Personal debts: positive when the person owes the company, negative when the company owes them. */
  fun personalBalance(c: JSONObject) = byCurrency(c.getJSONArray("debtTransactions").objs().mapNotNull { t ->
    PERSONAL_SIGN[t.optString("type")]?.let { t.optString("currency") to t.dec("amount") * BigDecimal(it) }
  })

  fun balances(m: Map<String, BigDecimal>) = arr(m.map { (c, v) -> obj("currency" to c, "amount" to money(v)) })

  // ---- views (what the app sees of a record) ----
  fun productView(p: JSONObject, w: String?): JSONObject = p.pick(
    "id", "name", "nameAr", "code", "unit", "salePrice", "purchasePrice", "minStock", "stage", "isIngredient", "isActive", "createdAt",
  ).put("stock", qty(totalStock(p.id))).apply { if (w != null) put("warehouseId", w).put("warehouseStock", qty(stockOf(p.id, w))) }

  fun customerView(c: JSONObject): JSONObject = c.pick("id", "fullName", "phone", "customerType", "notes", "creditLimit", "createdAt")
    .put("balances", balances(if (c.optString("customerType") in PERSONAL) personalBalance(c) else receivables(c)))

  fun supplierView(s: JSONObject): JSONObject = s.pick("id", "fullName", "phone", "notes", "createdAt")
    .put("balances", balances(byCurrency(open(purchases).filter { it.optString("supplierId") == s.id }.map { it.optString("currency") to it.dec("remainingAmount") })))

  fun invoiceView(i: JSONObject): JSONObject = copy(i).apply {
    remove("lines"); remove("payments")
    put("lineCount", i.getJSONArray("lines").length())
    customers.firstOrNull { it.id == i.str("customerId") }?.let { put("customerName", it.str("fullName")) }
    suppliers.firstOrNull { it.id == i.str("supplierId") }?.let { put("supplierName", it.str("fullName")) }
  }

  fun warehouseView(w: JSONObject): JSONObject {
    val sp = points.firstOrNull { it.optString("warehouseId") == w.id }
    return w.pick("id", "name", "nameAr", "branchId", "type", "isActive")
      .apply { if (sp != null) put("salesPointId", sp.id).put("salesPointName", sp.str("name")).put("salesPointType", sp.str("pointType")) }
  }

  fun settingsCompany() = company.pick("companyName", "commercialName", "logo", "address", "city", "phone", "taxNumber", "email")

  // ---- invoice money ----
  fun recompute(inv: JSONObject) {
    val total = inv.dec("grandTotal")
    val paid = inv.dec("paidAmount")
    val rem = (total - paid).max(ZERO)
    inv.put("remainingAmount", money(rem))
    inv.put("status", if (rem.signum() == 0) "paid" else if (paid.signum() == 0) "unpaid" else "partial")
  }

  /** Where a payment goes (or, for a purchase, comes from): checked for currency and, when paying out, for balance. */
  fun payBox(u: JSONObject, method: String, b: JSONObject, cur: String, amt: BigDecimal, sale: Boolean): JSONObject {
    val box = when (method) {
      "cash" -> cashbox(u, b.str("cashboxId"))
      "sham_cash", "bank_transfer", "pos_terminal" -> bank(b.str("bankAccountId"))
      else -> fail(422, "طريقة الدفع غير مدعومة")
    }
    if (box.optString("currency") != cur) fail(422, "عملة الصندوق لا تطابق عملة الفاتورة")
    if (!sale && box.dec("balance") < amt) fail(422, "الرصيد غير كافٍ")
    return box
  }

  /** Posts a payment on an invoice: cash in for a sale, out for a purchase, into the cashbox or bank account. */
  fun addPayment(inv: JSONObject, sale: Boolean, amt: BigDecimal, method: String, box: JSONObject, ref: String?): JSONObject {
    box.put("balance", money(box.dec("balance") + if (sale) amt else amt.negate()))
    val pay = obj(
      "id" to newId(), "invoiceId" to inv.id, "amount" to money(amt), "currency" to inv.str("currency"),
      "paymentMethod" to method, (if (banks.contains(box)) "bankAccountId" else "cashboxId") to box.id,
      "reference" to ref, "date" to today(), "createdAt" to now(),
    )
    inv.getJSONArray("payments").put(pay)
    inv.put("paidAmount", money(inv.dec("paidAmount") + amt))
    recompute(inv)
    return copy(pay)
  }

  // ---- writes: sync generation, replay checks, idempotency, approval hold ----
  fun approvalRes(key: String) = Res(202, obj(
    "approvalRequired" to true, "status" to "pending_approval", "approvalId" to key,
    "message" to "العملية بانتظار موافقة الإدارة",
  ))

  fun write(r: Req, u: JSONObject, approvable: Boolean, action: () -> Res): Res {
    r.header("Origin")?.let { o -> if (o.trimEnd('/') !in ORIGINS) fail(403, "مصدر الطلب غير مسموح") }
    r.header("X-Shamel-Sync-Generation")?.let { g ->
      if (g.trim().toIntOrNull() != generation) fail(409, "تغيّرت بيانات الشركة؛ حدّث البيانات ثم أعد المحاولة")
    }
    if (r.header("X-Shamel-Offline-Sync") == "1") {
      if (r.header("X-Shamel-Expected-Branch") != (u.str("branchId") ?: NO_BRANCH)) fail(409, "تغيّر فرع المستخدم منذ حفظ العملية")
      if (forcedConflicts > 0) { forcedConflicts--; fail(409, "تعارض في المزامنة؛ راجع العملية") }
    }
    val key = r.header("Idempotency-Key")?.trim()?.ifEmpty { null }
    if (key != null && r.body.has("operationId") && r.body.optString("operationId") != key) fail(400, "معرّف العملية لا يطابق مفتاح التكرار")
    val fp = "${r.method} ${r.path} ${canon(r.body)}"
    if (key != null) {
      idem["${u.id}|$key"]?.let { s ->
        if (s.fp != fp) fail(409, KEY_REUSED)
        return Res(s.status, JSONObject(s.text))
      }
      approvals[key]?.let { p -> if (p.fp != fp) fail(409, KEY_REUSED); return approvalRes(key) }
    }
    if (approvable && hold && key !in approvedKeys) {
      val k = key ?: newId()
      approvals[k] = Pending(u.id, fp, action)
      return approvalRes(k)
    }
    val res = action()
    if (key != null && res.status in 200..299) idem["${u.id}|$key"] = Stored(fp, res.status, res.body.toString())
    return res
  }

  /** Runs a held write as approved; a retry with its key then gets this result. */
  fun approve(key: String): Int {
    val p = approvals.remove(key) ?: return 404
    return try {
      val res = p.action()
      if (res.status in 200..299) idem["${p.userId}|$key"] = Stored(p.fp, res.status, res.body.toString()) else approvedKeys += key
      res.status
    } catch (f: Fail) {
      approvedKeys += key
      f.status
    }
  }
}
