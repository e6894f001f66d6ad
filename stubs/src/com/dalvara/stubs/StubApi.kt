// Stand-in replacement of the app's business server, for the tests and the start command.
// This file: the request model, the routing of every /api/ path the app calls, and the endpoint
// handlers, each computing its answer from the in-memory state in StubData.
package com.dalvara.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URI
import java.net.URLDecoder
import java.time.LocalDate
import java.time.temporal.ChronoUnit

val ORIGINS = setOf("https://www.sample-erp.example", "https://sample-erp.example")
val PAGED = mapOf("products" to "products", "customers" to "customers", "suppliers" to "suppliers", "sales-invoices" to "sales", "purchase-invoices" to "purchases")
val SECTIONS = linkedMapOf(
  "dashboard" to "dashboard", "sales" to "sales", "purchases" to "purchases", "products" to "products", "inventory" to "inventory",
  "inventory-movements" to "inventory", "customers" to "customers", "suppliers" to "suppliers", "cashbox" to "finance",
  "debts" to "customers", "distribution" to "pos", "reports" to "reports", "roastery" to "products",
)
val SECTION_MODULE = mapOf("purchases" to "purchases", "distribution" to "pos", "roastery" to "roastery-operations")
val SEARCH_KEYS = listOf("name", "nameAr", "code", "fullName", "phone", "invoiceNumber", "customerName", "supplierName")
val BUCKETS = listOf("current", "d1_30", "d31_60", "d61_90", "over90")

class Req(val method: String, val path: String, val seg: List<String>, val query: Map<String, String>, val header: (String) -> String?, val body: JSONObject) {
  val token: String? = header("Cookie")?.split(';')?.map { it.trim() }?.firstOrNull { it.startsWith("erp_session=") }?.substringAfter('=')
}

/** Entry point for one HTTP request; always answers a JSON object. */
fun StubData.serve(method: String, uri: URI, header: (String) -> String?, text: String): Res {
  return try {
    val path = uri.path ?: ""
    if (!path.startsWith("/api/")) fail(404, NO_PATH)
    val body = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { fail(400, "جسم الطلب ليس JSON صالحًا") }
    val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
      URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
    route(Req(method, path, path.removePrefix("/api/").split('/').filter { it.isNotEmpty() }, query, header, body))
  } catch (f: Fail) {
    Res(f.status, obj("error" to f.message))
  }
}

fun StubData.route(r: Req): Res {
  val s = r.seg
  val a = s.getOrNull(0) ?: fail(404, NO_PATH)
  val b = s.getOrNull(1)
  val m = r.method
  if (a == "auth" && s.size == 2 && b == "login" && m == "POST") return login(r.body)
  if (a == "auth" && s.size == 2 && b == "logout" && m == "POST") {
    r.token?.let { sessions.remove(it) }
    return Res(200, obj("success" to true))
  }
  val u = r.token?.let { sessions[it] }?.let { user(it) } ?: fail(401, "انتهت الجلسة؛ سجّل الدخول من جديد")
  if (b != null && s.size >= 2 && a != "auth" && a != "mobile" && a != "reports" && !ID_RE.matches(b)) fail(404, "السجل غير موجود")
  val get = m == "GET"
  val upd = m == "PUT" || m == "PATCH"
  val post = m == "POST"
  return when {
    a == "auth" && b == "me" && s.size == 2 && get -> Res(200, me(u))
    a == "mobile" && b == "workspace" && s.size == 2 && get -> Res(200, workspaceOf(u))
    a == "mobile" && b == "workspace" && s.size == 2 && upd -> write(r, u, false) { saveWorkspace(u, r.body) }
    s.size == 1 && get -> when (a) {
      "settings" -> need(u, "settings", "view").let { Res(200, obj("company" to settingsCompany())) }
      "dashboard" -> dashboard(u)
      in PAGED -> list(u, a, r.query)
      "warehouses" -> Res(200, obj("warehouses" to arr(warehouses.filter { it.id in warehouseIds(u) }.map(::warehouseView))))
      "cashboxes", "banks" -> accounts(u, a == "cashboxes")
      "personal-debts" -> need(u, "customers", "view").let {
        Res(200, obj("people" to arr(customers.filter { it.optString("customerType") in PERSONAL }.reversed()
          .map { customerView(it).put("debtTransactions", copy(it).getJSONArray("debtTransactions")) })))
      }
      "sales-points" -> salesPoints(u)
      "inventory-movements" -> need(u, "inventory", "view").let {
        Res(200, obj("movements" to arr(movements.filter { it.optString("warehouseId") in warehouseIds(u) }.reversed())))
      }
      "roastery" -> roastery(u)
      "production-orders", "mixing-orders" -> {
        needModule(if (a == "mixing-orders") "mixing" else "manufacturing"); need(u, "manufacturing", "view")
        Res(200, obj("orders" to arr(orders.getValue(a).reversed())))
      }
      else -> fail(404, NO_PATH)
    }
    a == "reports" && b == "aging" && s.size == 2 && get -> aging(u, r.query["type"])
    a in PAGED && s.size == 2 && get -> details(u, a, b!!)
    a in PAGED && s.size == 1 && post && a.endsWith("invoices") -> write(r, u, true) { createInvoice(u, a == "sales-invoices", r.body) }
    a in PAGED && s.size == 1 && post -> write(r, u, false) { create(u, a, r.body) }
    a in PAGED && s.size == 2 && upd && !a.endsWith("invoices") -> write(r, u, false) { update(u, a, b!!, r.body) }
    a in PAGED && s.size == 3 && post && s[2] == "payment" && a.endsWith("invoices") ->
      write(r, u, true) { payInvoice(u, a == "sales-invoices", b!!, r.body) }
    a == "customers" && s.size == 3 && post && s[2] == "debt-payment" -> write(r, u, true) { collectDebt(u, b!!, r.body) }
    a == "customers" && s.size == 3 && post && s[2] == "opening-balance" -> write(r, u, false) { openingBalance(u, b!!, r.body) }
    a in orders && s.size == 1 && post -> write(r, u, false) { createOrder(u, a, r.body) }
    else -> fail(404, NO_PATH)
  }
}

fun StubData.login(b: JSONObject): Res {
  val u = users.firstOrNull { it.optString("email").equals(b.str("email"), true) && it.optString("password") == b.optString("password") }
    ?: fail(401, "البريد الإلكتروني أو كلمة المرور غير صحيحة")
  val token = newId().replace("-", "") + "." + newId().replace("-", "")
  sessions[token] = u.id
  return Res(200, obj("success" to true, "user" to u.pick("id", "fullName", "email")), cookie = token)
}

fun StubData.me(u: JSONObject) = obj(
  "user" to u.pick("id", "fullName", "email", "branchId", "role"),
  "session" to obj("companyId" to company.id, "role" to u.str("role"), "isOwner" to u.optBoolean("isOwner"), "permissions" to u.getJSONObject("permissions")),
  "company" to company.pick("id", "companyName", "industryId", "baseCurrency").put("businessType", company.str("industryId"))
    .put("enabledFeatures", arr(modules)).put("enabledModules", arr(modules)).put("syncGeneration", generation),
  "subscription" to obj("status" to "active", "plan" to "business"),
)

fun StubData.availableSections() = SECTIONS.keys.filter { SECTION_MODULE[it]?.let { m -> m in modules } ?: true }

fun StubData.workspaceOf(u: JSONObject) = obj(
  "company" to company.pick("id", "industryId", "companyName", "logo", "baseCurrency"),
  "user" to u.pick("id", "fullName", "role", "isOwner"),
  "entitledModules" to arr(modules),
  "permissions" to u.getJSONObject("permissions"),
  "workspace" to workspace.pick("homeShortcuts", "primaryAction", "dashboardCards", "configurationVersion")
    .put("sections", arr(workspace.getJSONArray("sections").strs().filter { it in availableSections() && can(u, SECTIONS.getValue(it), "view") })),
  "availableSections" to arr(availableSections()),
  "availableShortcuts" to workspace.getJSONArray("availableShortcuts"),
  "availableDashboardCards" to workspace.getJSONArray("availableDashboardCards"),
  "accessScope" to obj("branchId" to u.str("branchId"), "accessibleWarehouseIds" to arr(warehouseIds(u))),
)

fun StubData.saveWorkspace(u: JSONObject, body: JSONObject): Res {
  if (!u.optBoolean("isOwner")) fail(403, "إعدادات التطبيق متاحة لمالك الشركة فقط")
  val w = body.optJSONObject("workspace") ?: body
  val version = workspace.optInt("configurationVersion", 1)
  fun ids(key: String, allowed: List<String>): List<String> {
    val list = (w.optJSONArray(key) ?: workspace.getJSONArray(key)).strs().distinct()
    list.firstOrNull { it !in allowed }?.let { fail(422, "قيمة غير معروفة في $key: $it") }
    return list
  }
  val sections = ids("sections", availableSections()).let { if ("dashboard" in it) it else listOf("dashboard") + it }
  val shortcuts = ids("homeShortcuts", workspace.getJSONArray("availableShortcuts").strs())
  val cards = ids("dashboardCards", workspace.getJSONArray("availableDashboardCards").strs())
  val primary = if (w.has("primaryAction")) w.str("primaryAction") else workspace.str("primaryAction")?.takeIf { it in shortcuts }
  if (primary != null && primary !in shortcuts) fail(422, "الإجراء الرئيسي يجب أن يكون من الاختصارات المختارة")
  workspace.put("sections", arr(sections)).put("homeShortcuts", arr(shortcuts)).put("dashboardCards", arr(cards))
    .put("configurationVersion", version + 1).remove("primaryAction")
  if (primary != null) workspace.put("primaryAction", primary)
  return Res(200, obj("success" to true, "workspace" to workspaceOf(u).getJSONObject("workspace")))
}

fun StubData.list(u: JSONObject, a: String, q: Map<String, String>): Res {
  need(u, PAGED.getValue(a), "view")
  val limit = (q["limit"] ?: "100").toIntOrNull()?.takeIf { it in 1..500 } ?: fail(400, "invalid limit")
  val offset = (q["offset"] ?: "0").toIntOrNull()?.takeIf { it >= 0 } ?: fail(400, "invalid offset")
  val search = q["search"]?.trim()?.lowercase()?.ifEmpty { null }
  val items = when (a) {
    "products" -> {
      val wh = q["warehouseId"]?.ifBlank { null }?.also { accessibleWarehouse(u, it, 403) }
      products.filter { p ->
        p.optBoolean("isActive", true) && (q["stage"] == null || p.optString("stage") == q["stage"]) &&
          (q["ingredients"] == null || p.optBoolean("isIngredient") == (q["ingredients"] == "1"))
      }.map { productView(it, wh) }
    }
    "customers" -> customers.filter { q["scope"] != "customers" || it.optString("customerType") !in PERSONAL }.map(::customerView)
    "suppliers" -> suppliers.map(::supplierView)
    "sales-invoices" -> sales.map(::invoiceView)
    else -> purchases.map(::invoiceView)
  }.reversed().filter { o -> search == null || SEARCH_KEYS.any { o.optString(it).lowercase().contains(search) } }
  val page = items.drop(offset).take(minOf(limit, pageCap))
  val more = offset + page.size < items.size
  val pagination = obj("hasMore" to more, "total" to items.size, "limit" to limit, "offset" to offset)
  if (more) pagination.put("nextOffset", offset + page.size)
  return Res(200, obj((if (a.endsWith("invoices")) "invoices" else a) to arr(page), "pagination" to pagination))
}

fun StubData.details(u: JSONObject, a: String, id: String): Res {
  need(u, PAGED.getValue(a), "view")
  val body = when (a) {
    "products" -> product(id, 404).let { p ->
      obj("product" to productView(p, null).put("stockByWarehouse", arr(warehouses.filter { it.id in warehouseIds(u) }
        .map { obj("warehouseId" to it.id, "warehouseName" to it.str("name"), "quantity" to qty(stockOf(p.id, it.id))) })))
    }
    "customers" -> customer(id, 404).let { c ->
      obj("customer" to customerView(c), "invoices" to arr(sales.filter { it.optString("customerId") == id }.reversed().map(::invoiceView)),
        "debtTransactions" to copy(c).getJSONArray("debtTransactions"))
    }
    "suppliers" -> supplier(id, 404).let { s ->
      obj("supplier" to supplierView(s), "invoices" to arr(purchases.filter { it.optString("supplierId") == id }.reversed().map(::invoiceView)))
    }
    else -> {
      val sale = a == "sales-invoices"
      val inv = (if (sale) sales else purchases).firstOrNull { it.id == id } ?: fail(404, "الفاتورة غير موجودة")
      val party = if (sale) customers.first { it.id == inv.str("customerId") } else suppliers.first { it.id == inv.str("supplierId") }
      obj("invoice" to invoiceView(inv), "company" to settingsCompany(), (if (sale) "customer" else "supplier") to party.pick("id", "fullName", "phone"),
        "warehouse" to warehouse(inv.str("warehouseId"))?.pick("id", "name"), "lines" to copy(inv).getJSONArray("lines"),
        "payments" to copy(inv).getJSONArray("payments"))
    }
  }
  return Res(200, body)
}

fun StubData.accounts(u: JSONObject, boxes: Boolean): Res {
  if (!(can(u, "finance", "view") || can(u, "sales", "collect") || can(u, "purchases", "pay"))) fail(403, NO_RIGHT)
  return if (boxes) Res(200, obj("cashboxes" to arr(cashboxes.filter { it.optBoolean("isActive", true) && inBranch(u, it) }
    .map { it.pick("id", "name", "currency", "balance", "branchId", "isActive") })))
  else Res(200, obj("bankAccounts" to arr(banks.filter { it.optBoolean("isActive", true) }.map { it.pick("id", "bankName", "accountName", "currency", "balance", "isActive") })))
}

fun StubData.salesPoints(u: JSONObject): Res {
  needModule("pos"); need(u, "pos", "view")
  return Res(200, obj("points" to arr(points.filter { inBranch(u, it) }.map { p ->
    val w = p.optString("warehouseId")
    p.pick("id", "name", "pointType", "vehicleReference", "warehouseId", "branchId").put("isActive", p.optBoolean("isActive", true))
      .put("warehouseName", warehouse(w)?.str("name")).put("stockQuantity", qty(products.fold(ZERO) { s, pr -> s + stockOf(pr.id, w) }))
      .put("authorizedForCurrentUser", p.optJSONArray("authorizedUserIds")?.strs()?.contains(u.id) == true && w in warehouseIds(u))
  })))
}

fun StubData.create(u: JSONObject, a: String, b: JSONObject): Res {
  need(u, a, "add")
  val rec = obj("createdAt" to now(), "createdBy" to u.id)
  return when (a) {
    "products" -> {
      rec.put("id", clientId(b, products)).put("isActive", true).put("unit", "piece")
      if ((b.str("name") ?: b.str("nameAr")) == null) fail(422, "اسم الصنف مطلوب")
      applyProduct(rec, b)
      if (rec.str("name") == null) rec.put("name", rec.str("nameAr"))
      products += rec
      Res(201, obj("product" to productView(rec, null), "id" to rec.id))
    }
    else -> {
      val cust = a == "customers"
      rec.put("id", clientId(b, if (cust) customers else suppliers))
      if ((b.str("fullName") ?: b.str("name")) == null) fail(422, "الاسم مطلوب")
      if (cust) rec.put("customerType", "retail").put("debtTransactions", JSONArray())
      applyParty(rec, b, cust)
      if (cust) customers += rec else suppliers += rec
      Res(201, obj((if (cust) "customer" else "supplier") to if (cust) customerView(rec) else supplierView(rec), "id" to rec.id))
    }
  }
}

fun StubData.update(u: JSONObject, a: String, id: String, b: JSONObject): Res {
  need(u, a, "edit")
  return when (a) {
    "products" -> product(id, 404).let { applyProduct(it, b); Res(200, obj("product" to productView(it, null))) }
    "customers" -> customer(id, 404).let { applyParty(it, b, true); Res(200, obj("customer" to customerView(it))) }
    else -> supplier(id, 404).let { applyParty(it, b, false); Res(200, obj("supplier" to supplierView(it))) }
  }
}

fun StubData.applyProduct(p: JSONObject, b: JSONObject) {
  b.str("name")?.let { p.put("name", it) }
  b.str("nameAr")?.let { p.put("nameAr", it) }
  (b.str("code") ?: b.str("sku") ?: b.str("barcode"))?.let { c ->
    if (products.any { it !== p && it.optString("code").equals(c, true) }) fail(409, "رمز الصنف مستخدم لصنف آخر")
    p.put("code", c)
  }
  b.str("unit")?.let { p.put("unit", it) }
  b.amount("salePrice", "sellingPrice", "price")?.let { p.put("salePrice", money(it)) }
  b.amount("purchasePrice", "costPrice", "cost")?.let { p.put("purchasePrice", money(it)) }
  b.amount("minStock", "lowStockThreshold", "reorderLevel")?.let { p.put("minStock", qty(it)) }
  b.str("stage")?.let { p.put("stage", it) }
  if (b.has("isIngredient")) p.put("isIngredient", b.optBoolean("isIngredient"))
  if (b.has("isActive")) p.put("isActive", b.optBoolean("isActive", true))
}

fun StubData.applyParty(c: JSONObject, b: JSONObject, cust: Boolean) {
  (b.str("fullName") ?: b.str("name"))?.let { c.put("fullName", it) }
  if (b.has("phone")) c.put("phone", b.str("phone") ?: "")
  b.str("notes")?.let { c.put("notes", it.take(500)) }
  if (cust) {
    b.str("customerType")?.let { c.put("customerType", it.lowercase()) }
    b.amount("creditLimit")?.let { c.put("creditLimit", money(it)) }
  }
  if (c.optString("phone").isEmpty()) c.remove("phone")
}

fun StubData.createInvoice(u: JSONObject, sale: Boolean, b: JSONObject): Res {
  if (!sale) needModule("purchases")
  need(u, if (sale) "sales" else "purchases", "add")
  val party = if (sale) customer(b.str("customerId") ?: fail(422, "اختر العميل")) else supplier(b.str("supplierId") ?: fail(422, "اختر المورد"))
  val wh = accessibleWarehouse(u, b.str("warehouseId") ?: fail(422, "اختر المستودع"))
  val cur = b.str("currency")?.uppercase()?.takeIf { it == "USD" || it == "SYP" } ?: fail(422, "العملة يجب أن تكون USD أو SYP")
  val raw = b.optJSONArray("lines") ?: JSONArray()
  if (raw.length() == 0 || raw.objs().size != raw.length()) fail(422, "أضف صنفًا واحدًا على الأقل")
  val lines = raw.objs().map { l -> Triple(product(l.str("productId")), l.positive("quantity"), l.amount("unitPrice") ?: fail(422, "أدخل سعر الصنف")) }
  val descriptions = raw.objs().map { it.str("description") }
  val total = lines.fold(ZERO) { s, l -> s + l.second * l.third }.setScale(2, RoundingMode.HALF_UP)
  dec(b.opt("grandTotal"))?.let { if ((it - total).abs() > BigDecimal("0.01")) fail(422, "الإجمالي لا يطابق البنود (${money(total)})") }
  // A sale paid in full may send its unrounded total (10.875 for a total of 10.88).
  val sent = b.amount("paidAmount") ?: ZERO
  val paid = if (sent.setScale(2, RoundingMode.HALF_UP).compareTo(total) == 0) total else cents(sent)
  if (paid > total) fail(422, "المبلغ المدفوع أكبر من إجمالي الفاتورة")
  val method = if (paid.signum() > 0) b.str("paymentMethod") ?: "cash" else null
  val box = method?.let { payBox(u, it, b, cur, paid, sale) }
  val pairs = lines.map { it.first to it.second }
  if (sale) checkStock(pairs, wh.id)
  val list = if (sale) sales else purchases
  val date = b.str("date")?.let { d -> runCatching { LocalDate.parse(d.take(10)).toString() }.getOrElse { fail(422, "تاريخ غير صالح") } } ?: today()
  val inv = obj(
    "id" to clientId(b, sales + purchases), "invoiceNumber" to (if (sale) "INV-" else "PUR-") + (list.size + 1).toString().padStart(6, '0'),
    "date" to date, "currency" to cur, (if (sale) "customerId" else "supplierId") to party.id, "warehouseId" to wh.id,
    "warehouseName" to wh.str("name"), "grandTotal" to money(total), "paidAmount" to "0.00", "discountAmount" to "0.00", "taxAmount" to "0.00",
    "paymentMethod" to (method ?: "credit"), "salespersonName" to u.str("fullName"), "notes" to b.str("notes"), "createdBy" to u.id, "createdAt" to now(),
    "lines" to arr(lines.mapIndexed { i, (p, q, price) ->
      val line = money(q * price)
      obj("productId" to p.id, "productName" to p.str("name"), "description" to (descriptions[i] ?: p.str("name")),
        "unit" to p.str("unit"), "quantity" to qty(q), "unitPrice" to money(price), "totalAmount" to line, "lineTotal" to line)
    }),
    "payments" to JSONArray(),
  )
  recompute(inv)
  pairs.forEach { (p, q) -> move(if (sale) "sale" else "purchase", p, wh.id, if (sale) q.negate() else q, inv.getString("invoiceNumber"), date) }
  if (box != null) addPayment(inv, sale, paid, method!!, box, null)
  list += inv
  return Res(201, obj("invoice" to invoiceView(inv), "id" to inv.id))
}

fun StubData.payInvoice(u: JSONObject, sale: Boolean, id: String, b: JSONObject): Res {
  need(u, if (sale) "sales" else "purchases", if (sale) "collect" else "pay")
  val inv = (if (sale) sales else purchases).firstOrNull { it.id == id } ?: fail(404, "الفاتورة غير موجودة")
  if (inv.optString("status") == "cancelled") fail(422, "الفاتورة ملغاة")
  val amt = cents(b.positive("amount"))
  if (amt > inv.dec("remainingAmount")) fail(422, "المبلغ أكبر من المتبقي (${inv.optString("remainingAmount")})")
  val method = b.str("paymentMethod") ?: "cash"
  val box = payBox(u, method, b, inv.optString("currency"), amt, sale)
  val pay = addPayment(inv, sale, amt, method, box, b.str("reference"))
  return Res(201, obj("success" to true, "paymentId" to pay.id, "payment" to pay, "invoice" to invoiceView(inv)))
}

fun StubData.collectDebt(u: JSONObject, id: String, b: JSONObject): Res {
  need(u, "customers", "collect")
  val c = customer(id, 404)
  val amt = cents(b.positive("amount"))
  val box = cashbox(u, b.str("cashboxId"))
  val cur = box.optString("currency")
  val due = receivables(c)[cur] ?: ZERO
  if (amt > due) fail(422, "المبلغ يتجاوز المستحق على العميل (${money(due.max(ZERO))} $cur)")
  val pid = newId()
  var left = amt
  val allocations = JSONArray()
  for (inv in open(sales).filter { it.optString("customerId") == id && it.optString("currency") == cur }.sortedBy { it.optString("date") }) {
    if (left.signum() == 0) break
    val part = left.min(inv.dec("remainingAmount"))
    addPayment(inv, true, part, "cash", box, "debt-payment $pid")
    allocations.put(obj("invoiceId" to inv.id, "invoiceNumber" to inv.str("invoiceNumber"), "amount" to money(part)))
    left -= part
  }
  box.put("balance", money(box.dec("balance") + left))
  c.getJSONArray("debtTransactions").put(obj(
    "id" to pid, "type" to "payment", "currency" to cur, "amount" to money(amt), "invoiceAllocatedAmount" to money(amt - left),
    "cashboxId" to box.id, "date" to today(), "createdAt" to now(),
  ))
  return Res(201, obj("success" to true, "paymentId" to pid, "currency" to cur, "allocations" to allocations, "unallocatedAmount" to money(left)))
}

fun StubData.openingBalance(u: JSONObject, id: String, b: JSONObject): Res {
  need(u, "customers", "edit")
  val c = customer(id, 404)
  val amt = cents(b.positive("amount"))
  val base = company.optString("baseCurrency", "USD")
  val cur = b.str("currency")?.uppercase() ?: base
  if (cur !in (if (base == "USD" || base == "SYP") setOf("USD", "SYP") else setOf(base))) fail(422, "العملة غير مدعومة")
  val notes = b.str("notes")
  if ((notes?.length ?: 0) > 500) fail(422, "الملاحظات أطول من 500 حرف")
  val entry = obj(
    "id" to newId(), "customerId" to c.id, "type" to "opening_balance", "amount" to money(amt), "currency" to cur,
    "invoiceAllocatedAmount" to "0.00", "notes" to notes, "date" to today(), "createdAt" to now(),
  )
  c.getJSONArray("debtTransactions").put(entry)
  return Res(201, obj("entry" to copy(entry), "id" to entry.id))
}

fun StubData.createOrder(u: JSONObject, a: String, b: JSONObject): Res {
  val mixing = a == "mixing-orders"
  needModule(if (mixing) "mixing" else "manufacturing"); need(u, "manufacturing", "add")
  val inputs = if (mixing) {
    (b.optJSONArray("components") ?: b.optJSONArray("ingredients"))?.objs().orEmpty()
      .map { product(it.str("productId")) to it.positive("quantity") }
  } else {
    listOfNotNull(b.str("inputProductId")?.let { product(it) to b.positive("inputQuantity", "quantity") })
  }
  val output = b.str("outputProductId")?.let { product(it) }
  val outQty = b.amount("outputQuantity") ?: inputs.fold(ZERO) { s, i -> s + i.second }
  val list = orders.getValue(a)
  val order = copy(b).apply { remove("operationId") }
  order.put("id", clientId(b, list)).put("orderNumber", (if (mixing) "MIX-" else "ROAST-") + (list.size + 1).toString().padStart(6, '0'))
    .put("date", b.str("date") ?: today()).put("createdAt", now()).put("status", "pending")
  val whId = b.str("warehouseId")
  if (whId != null && (inputs.isNotEmpty() || output != null)) {
    val wh = accessibleWarehouse(u, whId)
    checkStock(inputs, wh.id)
    val ref = order.getString("orderNumber")
    inputs.forEach { (p, q) -> move(if (mixing) "mixing_out" else "production_out", p, wh.id, q.negate(), ref) }
    if (output != null) move(if (mixing) "mixing_in" else "production_in", output, wh.id, outQty, ref)
    order.put("status", "completed").put("outputQuantity", qty(outQty)).put("warehouseName", wh.str("name"))
  }
  list += order
  return Res(201, obj("order" to copy(order), "id" to order.id))
}

fun StubData.roastery(u: JSONObject): Res {
  needModule("roastery-operations"); need(u, "products", "view")
  val items = products.filter { it.str("stage") != null && it.optBoolean("isActive", true) }.map { productView(it, null) }
  return Res(200, obj("asOf" to today(), "products" to arr(items), "orderCounts" to JSONObject(orders.mapValues { it.value.size })))
}

fun StubData.dashboard(u: JSONObject): Res {
  need(u, "dashboard", "view")
  val day = today()
  fun sum(list: List<JSONObject>, key: String) = currencyObj(byCurrency(list.map { it.optString("currency") to it.dec(key) }))
  val receivable = byCurrency(customers.filter { it.optString("customerType") !in PERSONAL }.flatMap { receivables(it).toList() })
  return Res(200, obj(
    "asOf" to day,
    "sales-today" to sum(sales.filter { it.optString("date") == day }, "grandTotal"),
    "sales-month" to sum(sales.filter { it.optString("date").startsWith(day.take(7)) }, "grandTotal"),
    "receivables" to currencyObj(receivable.filterValues { it.signum() > 0 }),
    "payables" to sum(open(purchases), "remainingAmount"),
    "cashboxes" to arr(cashboxes.filter { inBranch(u, it) }.map { it.pick("id", "name", "currency", "balance") }),
    "low-stock" to products.count { p -> p.str("minStock") != null && totalStock(p.id) <= p.dec("minStock") },
  ))
}

fun StubData.aging(u: JSONObject, type: String?): Res {
  need(u, "reports", "view")
  val sale = when (type) { "customer" -> true; "supplier" -> false; else -> fail(400, "نوع التقرير يجب أن يكون customer أو supplier") }
  val day = LocalDate.now()
  val rows = LinkedHashMap<String, JSONObject>()
  val totals = sortedMapOf<String, BigDecimal>()
  for (inv in open(if (sale) sales else purchases)) {
    val pid = inv.optString(if (sale) "customerId" else "supplierId")
    val cur = inv.optString("currency")
    val rem = inv.dec("remainingAmount")
    val days = ChronoUnit.DAYS.between(LocalDate.parse(inv.optString("date")), day)
    val bucket = BUCKETS[when { days <= 0 -> 0; days <= 30 -> 1; days <= 60 -> 2; days <= 90 -> 3; else -> 4 }]
    val row = rows.getOrPut("$pid|$cur") {
      val party = (if (sale) customers else suppliers).firstOrNull { it.id == pid }
      obj("partyId" to pid, "name" to party?.str("fullName"), "currency" to cur).apply { (BUCKETS + "total").forEach { put(it, "0.00") } }
    }
    row.put(bucket, money(row.dec(bucket) + rem)).put("total", money(row.dec("total") + rem))
    totals[cur] = (totals[cur] ?: ZERO) + rem
  }
  return Res(200, obj("type" to type, "asOf" to day.toString(), "rows" to arr(rows.values), "totals" to currencyObj(totals)))
}
