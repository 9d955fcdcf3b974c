/*
 * Stand-in for the app's business backend (memberapi.php, transapi.php, images and web pages), not part of
 * the app: a plain in-memory store behind the JDK's HTTP server. No biller, no bank, and no check of `sign`,
 * whose algorithm the code does not hold. Run it alone with `java standin.backend.BackendServer [port]`.
 */
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class BackendServer {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final long MIN_TRX = 1000, MAX_TRX = 1000000, ADMIN_PLN = 2500;

    public final Map<String, String> member = new LinkedHashMap<>();
    public final List<Map<String, Object>> contacts = new ArrayList<>();
    public final List<Map<String, Object>> tickets = new ArrayList<>();
    public final List<Map<String, Object>> replies = new ArrayList<>();
    public final List<Map<String, Object>> deposits = new ArrayList<>();
    public final List<Map<String, Object>> downlines = new ArrayList<>();
    public final List<Map<String, Object>> invoices = new ArrayList<>();
    public final List<Map<String, Object>> vouchers = new ArrayList<>();
    public final List<Map<String, Object>> sessions = new ArrayList<>();
    public final List<Map<String, Object>> transactions = new ArrayList<>();
    public final List<Map<String, Object>> mutations = new ArrayList<>();
    /** Inquiries waiting for payment, execution or cancellation, by trxref. */
    public final Map<String, Map<String, Object>> pending = new LinkedHashMap<>();
    /** Uploaded profile photos, by userid. */
    public final Map<String, byte[]> photos = new HashMap<>();

    final Map<String, Map<String, Object>> keys = new HashMap<>();
    final Map<String, Map<String, String>> requests = new HashMap<>();
    final Map<String, Long> voucherCodes = new LinkedHashMap<>();
    final List<Map<String, Object>> categories = new ArrayList<>();
    final Map<String, Object> catalogue = new LinkedHashMap<>();
    final Map<String, String> names = new HashMap<>();
    final Map<String, Long> prices = new HashMap<>();
    /** The app version that getdata's config reports; the app offers an update above 28. */
    public int appVersion = 28;
    long balance = 500000;
    int next = 1001;
    HttpServer server;
    int port;
    ExecutorService executor;

    public BackendServer() {
        member.put("username", "demo");
        member.put("password", "demo123");
        member.put("pin", "123456");
        member.put("mitraid", "M0001");
        member.put("userid", "7");
        member.put("nama", "Demo Loket");
        member.put("namaloket", "Loket Demo");
        member.put("msisdn", "081234567890");
        member.put("email", "demo@example.com");
        member.put("alamat", "Jl. Merdeka No. 1, Jakarta");
        seedCatalogue();

        String twoDaysAgo = LocalDateTime.now().minusDays(2).format(TIME);
        String yesterday = LocalDateTime.now().minusDays(1).format(TIME);
        contacts.add(row("id", next++, "nama", "Budi Santoso", "nomor", "081298765432", "jenis", "Transfer"));
        contacts.add(row("id", next++, "nama", "Rumah", "nomor", "123456789012", "jenis", "PLN"));
        downlines.add(row("id", next++, "nama", "Toko Budi", "idmitra", "M0002", "msisdn", "081298765432",
                "saldo", 150000, "trans", 12, "imgpath", "/imgmitra/M0002.png"));
        invoices.add(row("id", next++, "kode", "INV-0001", "expired", "2030-12-31", "nominal", 150000,
                "keterangan", "Tagihan sewa mesin EDC"));
        vouchers.add(row("id", next++, "kode", "VCR-5000", "expired", "2030-12-31", "nominal", 5000,
                "keterangan", "Voucher potongan transaksi"));
        voucherCodes.put("VISI10K", 10000L);
        voucherCodes.put("VISI25K", 25000L);
        categories.add(row("id", "1", "nama", "Transaksi"));
        categories.add(row("id", "2", "nama", "Deposit"));
        categories.add(row("id", "3", "nama", "Akun"));
        int tid = next++;
        tickets.add(row("id", tid, "nama", "Transaksi", "tanggal", yesterday, "laporan", "Token listrik belum masuk",
                "status", "Terbuka", "userid", 7));
        replies.add(row("id", next++, "tid", tid, "nama", "Admin VISI", "tanggal", yesterday,
                "laporan", "Sedang kami periksa, mohon ditunggu", "status", "Terbuka", "userid", 0));
        int did = next++;
        deposits.add(row("id", "" + did, "tanggal", twoDaysAgo, "nominal", "100000", "confirmed", "1",
                "pesan", "Transfer ke BCA 1234567890 a/n PT Visi Demo", "kodebayar", "0", "transid", "DEP" + did,
                "jumlah", "100123", "laurl", "", "status", "Sukses"));
        mutations.add(row("tanggal", twoDaysAgo, "desk", "Deposit DEP" + did, "dk", "kredit", "jml", "100000",
                "awal", "422500", "akhir", "522500"));
        String trxid = "" + next++;
        transactions.add(row("trxid", trxid, "tanggal", yesterday, "produk", "plnprepaid", "nama", "Pelanggan 123456789012",
                "idpel", "123456789012", "label", "PLN Prabayar", "resi", "STRUK PLN PRABAYAR\nIDPEL  : 123456789012\n"
                        + "TOTAL  : Rp 22.500\nTOKEN  : 1234-5678-9012-3456-7890\n",
                "sn", "1234-5678-9012-3456-7890", "nominal", "22500", "icon", icon("plnprepaid"), "status", "Sukses"));
        mutations.add(row("tanggal", yesterday, "desk", "PLN Prabayar 123456789012", "dk", "debit", "jml", "22500",
                "awal", "522500", "akhir", "500000"));
        pending.put("VQR0001", row("type", "reqpay", "trxref", "VQR0001", "nominal", 25000L, "desc", "Pembayaran pesanan",
                "nama", "Toko Budi", "msisdn", "081298765432", "from", "M0002", "tanggal", yesterday));
    }

    void seedCatalogue() {
        List<Object> denom = list(list("PLN", "PLN Prabayar", "pln"), list("PLN20", "Token 20.000", "PLN"),
                list("PLN50", "Token 50.000", "PLN"), list("PLN100", "Token 100.000", "PLN"));
        List<Object> data = list(list("XLD1", "XL Data 1GB"), list("TSD2", "Telkomsel Data 2GB"));
        Map<String, Object> item = row(
                "pulsa", list(row("kode", "TSEL", "biller", "Telkomsel"), row("kode", "XL", "biller", "XL Axiata")),
                "TSEL", list(row("kode", "TSEL10", "biller", "Telkomsel 10.000"), row("kode", "TSEL25", "biller", "Telkomsel 25.000")),
                "XL", list(row("kode", "XL10", "biller", "XL 10.000"), row("kode", "XL25", "biller", "XL 25.000")));
        price("PLN20", "Token 20.000", 20000);
        price("PLN50", "Token 50.000", 50000);
        price("PLN100", "Token 100.000", 100000);
        price("TSEL10", "Telkomsel 10.000", 10500);
        price("TSEL25", "Telkomsel 25.000", 25300);
        price("XL10", "XL 10.000", 10400);
        price("XL25", "XL 25.000", 25200);
        price("XLD1", "XL Data 1GB", 15000);
        price("TSD2", "Telkomsel Data 2GB", 25000);
        names.put("plnprepaid", "PLN Prabayar");
        names.put("plnpostpaid", "PLN Pascabayar");
        names.put("pulsa", "Pulsa");
        names.put("paketdata", "Paket Data");

        List<Object> produk = list(
                row("type", "ppob", "view", "PLN", "items", list(
                        product("plnprepaid", "Token listrik prabayar", field("input", "Layanan", "list", "pln"),
                                field("input", "Nominal Token", "sublist", ""), field("input", "ID Pelanggan", "ac", "PLN"),
                                field("output", "Nama", "text", "nama"), field("output", "Tarif/Daya", "text", "tarif"),
                                field("output", "Nominal", "uang", "nominal"), field("output", "Admin", "uang", "admin"),
                                field("output", "Total", "uang", "total")),
                        product("plnpostpaid", "Tagihan listrik pascabayar", field("input", "ID Pelanggan", "ac", "PLN"),
                                field("output", "Nama", "text", "nama"), field("output", "Periode", "text", "periode"),
                                field("output", "Tagihan", "uang", "nominal"), field("output", "Admin", "uang", "admin"),
                                field("output", "Total", "uang", "total")))),
                row("type", "ppob", "view", "Pulsa & Data", "items", list(
                        product("pulsa", "Pulsa semua operator", field("input", "Operator", "produk", "pulsa"),
                                field("input", "Nominal", "sublistproduk", ""), field("input", "Nomor HP", "text", ""),
                                field("output", "Nomor HP", "text", "idpel"), field("output", "Produk", "text", "namaproduk"),
                                field("output", "Harga", "uang", "total")),
                        product("paketdata", "Paket internet", field("input", "Paket", "list", "paketdata"),
                                field("input", "Nomor HP", "text", ""), field("output", "Nomor HP", "text", "idpel"),
                                field("output", "Produk", "text", "namaproduk"), field("output", "Harga", "uang", "total")))),
                row("type", "transaksi", "view", "Transaksi", "items", list(
                        row("icon", icon("reqpay"), "label", "Minta Bayar", "deskripsi", "Terima pembayaran dengan QR",
                                "produk", "reqpay", "available", 1, "forms", list()),
                        row("icon", icon("dopay"), "label", "Bayar QR", "deskripsi", "Bayar dengan memindai QR",
                                "produk", "dopay", "available", 1, "forms", list()),
                        row("icon", icon("transfer"), "label", "Transfer Saldo", "deskripsi", "Kirim saldo ke mitra lain",
                                "produk", "transfer", "available", 1, "forms", list()))));
        catalogue.put("produk", produk);
        catalogue.put("item", item);
        catalogue.put("denom", denom);
        catalogue.put("data", data);
        catalogue.put("emoney", list(list("OVO", "OVO"), list("GOPAY", "GoPay")));
        catalogue.put("bank", list(row("bank", "BCA", "norek", "1234567890", "nama", "PT Visi Demo"),
                row("bank", "Mandiri", "norek", "0987654321", "nama", "PT Visi Demo")));
        catalogue.put("news", list(
                row("title", "Promo Token Listrik", "content", "<p>Diskon admin token listrik sepanjang bulan ini.</p>",
                        "image", "/news/banner1.jpg", "newsdate", LocalDate.now().toString(), "imgtype", "1"),
                row("title", "Jadwal Pemeliharaan", "content",
                        "<p>Layanan PLN pascabayar dipelihara pukul 23.00-01.00.</p><img src=\"http://server.example/news/inline1.png\"/>",
                        "image", "/news/info1.jpg", "newsdate", LocalDate.now().toString(), "imgtype", "0")));
        catalogue.put("contacttype", list("Transfer", "Pembayaran", "PLN"));
    }

    void price(String code, String name, long value) {
        names.put(code, name);
        prices.put(code, value);
    }

    Map<String, Object> product(String code, String desc, Object... fields) {
        return row("icon", icon(code), "label", names.get(code), "deskripsi", desc, "produk", code, "available", 1,
                "forms", list(fields));
    }

    static Map<String, Object> field(String jenis, String label, String format, String acsource) {
        return row("jenis", jenis, "label", label, "format", format, "acsource", acsource);
    }

    static String icon(String code) { return "http://media.example/icon/" + code + ".png"; }

    Map<String, Object> config() {
        return row("alamat", "Jl. Sudirman No. 10, Jakarta", "phone", "0211234567", "email", "cs@visi.example",
                "mintrx", "" + MIN_TRX, "maxtrx", "" + MAX_TRX, "appversion", appVersion);
    }

    public int start(int port) throws IOException {
        // It binds to the loopback address only, so only clients on this machine can connect. Port
        // 0 takes any free port, and start returns the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        this.port = server.getAddress().getPort();
        return this.port;
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public synchronized long balance() {
        return balance;
    }

    /** The parameters of the last request for a memberapi act, or for "transapi"; null if none came. */
    public synchronized Map<String, String> lastRequest(String act) {
        return requests.get(act);
    }

    public static void main(String[] args) throws Exception {
        BackendServer backend = new BackendServer();
        backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in backend at " + backend.baseUrl());
        Thread.currentThread().join();
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.endsWith("/memberapi.php") || path.endsWith("/transapi.php")) {
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                byte[][] file = new byte[1][];
                if (type != null && type.startsWith("multipart/")) multipart(body, type, params, file);
                else params.putAll(form(new String(body, StandardCharsets.ISO_8859_1)));
                Object reply;
                synchronized (this) {
                    if (path.endsWith("/transapi.php")) {
                        requests.put("transapi", params);
                        reply = trans(params);
                    } else {
                        String act = params.getOrDefault("act", "");
                        requests.put(act, params);
                        reply = member(act, params, file[0]);
                    }
                }
                send(ex, 200, "application/json; charset=utf-8", json(reply).getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/(tos|privacy|tutorial|pay)/.*|/(tos|privacy|tutorial)")) {
                send(ex, 200, "text/html; charset=utf-8", page(path.split("/")[1]).getBytes(StandardCharsets.UTF_8));
            } else if (path.matches(".*\\.(jpg|jpeg|png|gif|webp)")) {
                byte[] photo;
                synchronized (this) {
                    photo = path.startsWith("/imguser/") ? photos.get(path.substring(9).replaceAll("\\.[a-z]+$", "")) : null;
                }
                if (photo != null) send(ex, 200, "image/jpeg", photo);
                else send(ex, 200, "image/png", png(24, 24, path.hashCode() & 0xffffff | 0x404040));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- memberapi.php ----

    Object member(String act, Map<String, String> p, byte[] file) {
        switch (act) {
            case "login":
                // Only the one seeded member exists; it logs in with either its username or its
                // phone number. Every successful login opens a new session with a fresh pkey, and
                // earlier sessions stay open.
                if (!(p.getOrDefault("uname", "").equals(member.get("username")) || p.getOrDefault("uname", "").equals(member.get("msisdn")))
                        || !p.getOrDefault("passwd", "").equals(member.get("password")))
                    return err("Username atau password salah");
                return loginReply(p.getOrDefault("devname", ""), p.getOrDefault("devid", ""), p.getOrDefault("fcmtoken", ""));
            case "loginsosmed":
                // Only the email field is compared; nothing from the social sign-in itself, such
                // as a token, is read.
                if (!p.getOrDefault("email", "").equalsIgnoreCase(member.get("email")))
                    return err("Akun dengan email ini belum terdaftar");
                return loginReply("Login sosial media", "", p.getOrDefault("fcmtoken", ""));
            case "register":
                if (p.getOrDefault("nama", "").trim().isEmpty() || p.getOrDefault("hp", "").trim().isEmpty())
                    return err("Nama dan nomor HP wajib diisi");
                if (p.get("hp").trim().equals(member.get("msisdn"))) return err("Nomor HP sudah terdaftar");
                // Nothing is stored or sent here: the reply promises an SMS, but no account is
                // added, so the new number still cannot log in.
                return ok("Pendaftaran berhasil, password dikirim lewat SMS ke " + p.get("hp").trim());
            case "forgot":
                if (!p.getOrDefault("email", "").trim().equalsIgnoreCase(member.get("email")))
                    return err("Email tidak terdaftar");
                // The password is not changed and no mail is sent, so the old password keeps
                // working.
                return ok("Password baru telah dikirim ke " + member.get("email"));
        }
        Map<String, Object> session = keys.get(p.getOrDefault("pkey", ""));
        if (session == null || !session.get("islogout").equals(0)) return err("Sesi tidak valid, silakan login kembali");
        session.put("lastaccess", now());
        switch (act) {
            case "getdata": {
                Map<String, Object> r = row("ok", "1");
                r.putAll(catalogue);
                r.put("contact", contacts);
                r.put("config", config());
                return r;
            }
            case "getsaldo":
                return row("ok", "1", "saldo", "" + balance);
            case "logout":
                endSession(session);
                return ok("Logout berhasil");
            case "getcontact":
                return row("ok", "1", "data", contacts);
            case "savecontact": {
                String nama = p.getOrDefault("nama", "").trim(), nomor = p.getOrDefault("nomor", "").trim();
                if (nama.isEmpty() || nomor.isEmpty()) return err("Nama dan nomor wajib diisi");
                int id = num(p.get("id"));
                if (id == 0) {
                    contacts.add(row("id", next++, "nama", nama, "nomor", nomor, "jenis", p.getOrDefault("jenis", "")));
                    return ok("Kontak disimpan");
                }
                Map<String, Object> c = find(contacts, "id", id);
                if (c == null) return err("Kontak tidak ditemukan");
                c.put("nama", nama);
                c.put("nomor", nomor);
                c.put("jenis", p.getOrDefault("jenis", ""));
                return ok("Kontak diperbarui");
            }
            case "delcontact":
                return contacts.remove(find(contacts, "id", num(p.get("id")))) ? ok("Kontak dihapus") : err("Kontak tidak ditemukan");
            case "gettrx": {
                Map<String, Object> t = pending.get(p.getOrDefault("trxref", ""));
                if (t == null || !t.get("type").equals("reqpay")) return err("Transaksi tidak ditemukan atau sudah dibayar");
                return row("ok", "1", "nama", t.get("nama"), "desc", t.get("desc"), "nominal", "" + t.get("nominal"));
            }
            case "savetrx":
                return saveTrx(p.getOrDefault("trxref", ""));
            case "getresi": {
                Map<String, Object> t = find(transactions, "trxid", p.getOrDefault("tid", ""));
                return t == null ? err("Transaksi tidak ditemukan") : row("ok", "1", "resi", t.get("resi"));
            }
            case "canceltrx": {
                Map<String, Object> t = pending.remove(p.getOrDefault("trxref", ""));
                return t == null ? err("Transaksi tidak ditemukan") : ok("Transaksi dibatalkan");
            }
            case "exectrx":
                return execTrx(p.getOrDefault("trxref", ""), p.getOrDefault("pin", ""));
            case "getlaporan":
                return row("ok", "1", "data", between(transactions, p));
            case "getmutasi":
                return row("ok", "1", "data", between(mutations, p));
            // These price lists are fixed literals, not read from the prices map, so changing a
            // price in seedCatalogue does not change them.
            case "getharga":
                return row("ok", "1", "data", list(
                        row("produk", "Token 20.000", "nominal", "20000", "harga", "22500"),
                        row("produk", "Token 50.000", "nominal", "50000", "harga", "52500"),
                        row("produk", "Telkomsel 10.000", "nominal", "10000", "harga", "10500"),
                        row("produk", "XL 10.000", "nominal", "10000", "harga", "10400")));
            case "gethargadata":
                return row("ok", "1", "data", list(row("produk", "XL Data 1GB", "harga", "15000"),
                        row("produk", "Telkomsel Data 2GB", "harga", "25000")));
            case "gethargappob":
                return row("ok", "1", "data", list(
                        row("produk", "Token 20.000", "kode", "plnprepaid", "hargajual", "22500", "hargabeli", "22000"),
                        row("produk", "Token 50.000", "kode", "plnprepaid", "hargajual", "52500", "hargabeli", "52000"),
                        row("produk", "Admin tagihan", "kode", "plnpostpaid", "hargajual", "2500", "hargabeli", "2500")),
                        "produk", list(list("plnprepaid", "PLN Prabayar"), list("plnpostpaid", "PLN Pascabayar")));
            case "getprofit":
                return row("ok", "1", "data", list(
                        row("produk", "PLN Prabayar", "jenis", "pln", "admin", "2500", "profit", "500"),
                        row("produk", "PLN Pascabayar", "jenis", "pln", "admin", "2500", "profit", "1000"),
                        row("produk", "Telkomsel 10.000", "jenis", "pulsa", "admin", "0", "profit", "150")),
                        "produk", list(list("pln", "PLN"), list("pulsa", "Pulsa")));
            case "getdeposit":
                return row("ok", "1", "data", deposits);
            case "adddeposit":
                return addDeposit(p.getOrDefault("jumlah", ""), p.getOrDefault("paycode", "0"));
            case "savedeposit": {
                Map<String, Object> d = find(deposits, "id", p.getOrDefault("idtrans", ""));
                if (d == null) return err("Deposit tidak ditemukan");
                if (d.get("confirmed").equals("1")) return err("Deposit sudah dikonfirmasi");
                if (p.getOrDefault("sender", "").trim().isEmpty()) return err("Nama pengirim wajib diisi");
                // Any non-empty sender name confirms the deposit at once. It credits the deposit's
                // nominal, not the unique amount the member was asked to transfer.
                d.put("confirmed", "1");
                d.put("status", "Sukses");
                move(Long.parseLong((String) d.get("nominal")), true, "Deposit " + d.get("transid"));
                return ok("Konfirmasi deposit diterima");
            }
            case "deldeposit": {
                Map<String, Object> d = find(deposits, "id", p.getOrDefault("idtrans", ""));
                if (d == null) return err("Deposit tidak ditemukan");
                if (d.get("confirmed").equals("1")) return err("Deposit yang sudah dikonfirmasi tidak dapat dihapus");
                deposits.remove(d);
                return ok("Deposit dibatalkan");
            }
            case "getdownline":
                return row("ok", "1", "data", downlines);
            case "adddownline": {
                String nama = p.getOrDefault("nama", "").trim(), phone = p.getOrDefault("phone", "").trim();
                if (nama.isEmpty() || phone.isEmpty()) return err("Nama dan nomor HP wajib diisi");
                if (phone.equals(member.get("msisdn")) || find(downlines, "msisdn", phone) != null)
                    return err("Nomor HP sudah terdaftar");
                String idmitra = String.format("M%04d", downlines.size() + 2);
                while (find(downlines, "idmitra", idmitra) != null) idmitra = String.format("M%04d", next++);
                // A downline is only a row here; it gets an id but no login of its own.
                downlines.add(row("id", next++, "nama", nama, "idmitra", idmitra, "msisdn", phone, "saldo", 0, "trans", 0,
                        "imgpath", "/imgmitra/" + idmitra + ".png"));
                return ok("Downline " + nama + " ditambahkan dengan ID " + idmitra);
            }
            case "deldownline":
                return downlines.remove(find(downlines, "idmitra", p.getOrDefault("tid", ""))) ? ok("Downline dihapus")
                        : err("Downline tidak ditemukan");
            case "getinvoice":
                return row("ok", "1", "data", invoices);
            case "payinvoice": {
                Map<String, Object> inv = find(invoices, "id", num(p.get("kode")));
                if (inv == null) return err("Tagihan tidak ditemukan");
                long amount = ((Number) inv.get("nominal")).longValue();
                if (balance < amount) return err("Saldo tidak cukup");
                invoices.remove(inv);
                Map<String, Object> t = addTransaction("invoice", "Tagihan " + inv.get("kode"), "" + inv.get("keterangan"),
                        "" + inv.get("kode"), amount, null, "STRUK PEMBAYARAN TAGIHAN\nKODE   : " + inv.get("kode")
                                + "\nKET    : " + inv.get("keterangan") + "\nTOTAL  : " + rp(amount) + "\n");
                move(amount, false, "Tagihan " + inv.get("kode"));
                return ok("Tagihan " + inv.get("kode") + " lunas, trxid " + t.get("trxid"));
            }
            case "getvoucher":
                return row("ok", "1", "data", vouchers);
            case "addvoucher": {
                String kode = p.getOrDefault("kode", "").trim().toUpperCase(Locale.ROOT);
                // Only the two seeded codes exist, and each works once, because redeeming removes
                // it from voucherCodes.
                Long nominal = voucherCodes.remove(kode);
                if (nominal == null) return err("Kode voucher tidak valid atau sudah digunakan");
                vouchers.add(row("id", next++, "kode", kode, "expired", LocalDate.now().plusMonths(3).toString(),
                        "nominal", nominal, "keterangan", "Voucher " + rp(nominal)));
                return ok("Voucher " + kode + " disimpan");
            }
            case "delvoucher":
                return vouchers.remove(find(vouchers, "id", num(p.get("tid")))) ? ok("Voucher dihapus") : err("Voucher tidak ditemukan");
            case "getticket":
                return row("ok", "1", "data", tickets, "cat", categories);
            case "addticket": {
                Map<String, Object> cat = find(categories, "id", p.getOrDefault("catid", ""));
                if (cat == null) return err("Kategori tidak dikenal");
                if (p.getOrDefault("laporan", "").trim().isEmpty()) return err("Isi laporan wajib diisi");
                tickets.add(0, row("id", next++, "nama", cat.get("nama"), "tanggal", now(), "laporan", p.get("laporan").trim(),
                        "status", "Terbuka", "userid", num(member.get("userid"))));
                return ok("Laporan terkirim");
            }
            case "closeticket": {
                Map<String, Object> t = find(tickets, "id", num(p.get("tid")));
                if (t == null) return err("Tiket tidak ditemukan");
                t.put("status", "Ditutup");
                return ok("Tiket ditutup");
            }
            case "getticketitem": {
                Map<String, Object> t = find(tickets, "id", num(p.get("tid")));
                if (t == null) return err("Tiket tidak ditemukan");
                List<Object> data = new ArrayList<>();
                for (Map<String, Object> r : replies) if (r.get("tid").equals(t.get("id"))) data.add(r);
                return row("ok", "1", "data", data, "ticket", row("id", "" + t.get("id"), "tanggal", t.get("tanggal"),
                        "nama", t.get("nama"), "status", t.get("status"), "laporan", t.get("laporan")));
            }
            case "replyticket": {
                Map<String, Object> t = find(tickets, "id", num(p.get("tid")));
                if (t == null) return err("Tiket tidak ditemukan");
                if (!t.get("status").equals("Terbuka")) return err("Tiket sudah ditutup");
                if (p.getOrDefault("laporan", "").trim().isEmpty()) return err("Balasan wajib diisi");
                replies.add(row("id", next++, "tid", t.get("id"), "nama", member.get("nama"), "tanggal", now(),
                        "laporan", p.get("laporan").trim(), "status", t.get("status"), "userid", num(member.get("userid"))));
                return ok("Balasan terkirim");
            }
            case "getsession":
                for (Map<String, Object> s : sessions)
                    s.put("ket", s.get("devid").equals(p.getOrDefault("devid", "")) ? "Perangkat ini" : "");
                return row("ok", "1", "data", publicRows(sessions));
            case "delsession": {
                Map<String, Object> s = find(sessions, "id", num(p.get("tid")));
                if (s == null) return err("Sesi tidak ditemukan");
                endSession(s);
                return ok("Sesi diakhiri");
            }
            case "loadstatus":
                for (Object o : (List<?>) catalogue.get("produk")) {
                    Map<?, ?> section = (Map<?, ?>) o;
                    if (!section.get("view").equals(p.getOrDefault("produk", ""))) continue;
                    List<Object> data = new ArrayList<>();
                    for (Object i : (List<?>) section.get("items"))
                        data.add(row("nama", ((Map<?, ?>) i).get("label"), "status", ((Map<?, ?>) i).get("available")));
                    return row("ok", "1", "data", data);
                }
                return err("Produk tidak ditemukan");
            case "saveprofile":
                if (p.getOrDefault("nama", "").trim().isEmpty()) return err("Nama wajib diisi");
                member.put("nama", p.get("nama").trim());
                member.put("namaloket", p.getOrDefault("namaloket", "").trim());
                member.put("alamat", p.getOrDefault("alamat", "").trim());
                return ok("Profil disimpan");
            case "changepass":
                if (!p.getOrDefault("oldpwd", "").equals(member.get("password"))) return err("Password lama salah");
                if (p.getOrDefault("newpwd", "").length() < 6) return err("Password baru minimal 6 karakter");
                member.put("password", p.get("newpwd"));
                return ok("Password diganti");
            case "changepin":
                if (!p.getOrDefault("newpin", "").matches("\\d{4,8}")) return err("PIN harus 4 sampai 8 angka");
                member.put("pin", p.get("newpin"));
                return ok("PIN diganti");
            case "setfoto":
                if (file == null || file.length == 0) return err("File foto tidak ada");
                // Every upload replaces the single photo of the seeded member. The reply's
                // imageurl is a path that handle serves back from photos, for example
                // /imguser/7.jpg reads photos under key 7.
                photos.put(member.get("userid"), file);
                return row("ok", "1", "okmsg", "Foto profil disimpan", "imageurl", "/imguser/" + member.get("userid") + ".jpg");
        }
        return err("Act tidak dikenal: " + act);
    }

    Map<String, Object> loginReply(String devname, String devid, String fcmtoken) {
        String pkey = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> s = row("id", next++, "devname", devname, "ipaddress", "127.0.0.1", "logintime", now(),
                "logouttime", "", "status", "Aktif", "ket", "", "lastaccess", now(), "islogout", 0, "devid", devid,
                "fcmtoken", fcmtoken);
        sessions.add(s);
        keys.put(pkey, s);
        Map<String, Object> r = row("ok", "1", "nama", member.get("nama"), "pkey", pkey, "saldo", "" + balance);
        for (String k : Arrays.asList("msisdn", "mitraid", "userid", "username", "alamat", "email", "namaloket"))
            r.put(k, member.get(k));
        Map<String, Object> cfg = config();
        r.put("config", row("alamat", cfg.get("alamat"), "phone", cfg.get("phone"), "email", cfg.get("email")));
        return r;
    }

    void endSession(Map<String, Object> s) {
        s.put("islogout", 1);
        s.put("status", "Logout");
        s.put("logouttime", now());
        keys.values().remove(s);
    }

    static List<Object> publicRows(List<Map<String, Object>> rows) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            Map<String, Object> c = new LinkedHashMap<>(r);
            c.remove("devid");
            c.remove("fcmtoken");
            out.add(c);
        }
        return out;
    }

    Object addDeposit(String jumlah, String paycode) {
        if (!jumlah.matches("\\d{1,9}")) return err("Jumlah deposit tidak valid");
        long amount = Long.parseLong(jumlah);
        if (amount < 10000) return err("Minimal deposit " + rp(10000));
        int id = next++;
        boolean link = paycode.equals("1");
        // No bank is watched. A transfer deposit asks for the amount plus id % 1000 so it can be
        // told apart: 100000 with id 1012 becomes 100012. Only savedeposit credits it.
        long pay = link ? amount : amount + id % 1000;
        // The payment link opens the generated page from page(), which has only a title and one
        // line, so nothing can be paid there.
        String laurl = link ? baseUrl() + "/pay/" + id : "";
        String pesan = link ? "Bayar " + rp(amount) + " melalui halaman pembayaran"
                : "Transfer tepat <b>" + rp(pay) + "</b> ke salah satu rekening:<br/>BCA 1234567890 a/n PT Visi Demo<br/>"
                        + "Mandiri 0987654321 a/n PT Visi Demo<br/>lalu konfirmasi.";
        deposits.add(0, row("id", "" + id, "tanggal", now(), "nominal", "" + amount, "confirmed", "0", "pesan", pesan,
                "kodebayar", link ? "1" : "0", "transid", "DEP" + id, "jumlah", "" + pay, "laurl", laurl, "status", "Menunggu"));
        return link ? row("ok", "1", "idtrans", "" + id, "laurl", laurl)
                : row("ok", "1", "idtrans", "" + id, "pesan", pesan, "jumlah", "" + pay);
    }

    Object saveTrx(String trxref) {
        Map<String, Object> t = pending.get(trxref);
        if (t == null || !t.get("type").equals("reqpay")) return err("Transaksi tidak ditemukan atau sudah dibayar");
        long amount = (Long) t.get("nominal");
        if (balance < amount) return err("Saldo tidak cukup");
        pending.remove(trxref);
        addTransaction("dopay", "Bayar QR", "" + t.get("nama"), trxref, amount, null, "STRUK PEMBAYARAN QR\nKEPADA : "
                + t.get("nama") + "\nKET    : " + t.get("desc") + "\nTOTAL  : " + rp(amount) + "\n");
        move(amount, false, "Bayar QR " + trxref + " ke " + t.get("nama"));
        // Paying a QR request made by a downline credits that downline's saldo. A request made by
        // this member has the member's own mitraid as from, which is never in downlines. Its
        // amount is credited straight back to the same balance, so the balance ends where it
        // began, with a debit and a credit in mutations.
        Map<String, Object> to = find(downlines, "idmitra", t.get("from"));
        if (to != null) to.put("saldo", ((Number) to.get("saldo")).longValue() + amount);
        else move(amount, true, "Terima QR " + trxref);
        return row("ok", "1");
    }

    Object execTrx(String trxref, String pin) {
        Map<String, Object> t = pending.get(trxref);
        if (t == null || !t.get("type").equals("transfer")) return err("Transaksi tidak ditemukan");
        if (!pin.equals(member.get("pin"))) return err("PIN salah");
        long amount = (Long) t.get("nominal");
        if (balance < amount) return err("Saldo tidak cukup");
        pending.remove(trxref);
        Map<String, Object> to = find(downlines, "msisdn", t.get("msisdn"));
        if (to == null) return err("Nomor tujuan tidak terdaftar");
        to.put("saldo", ((Number) to.get("saldo")).longValue() + amount);
        to.put("trans", ((Number) to.get("trans")).intValue() + 1);
        addTransaction("transfer", "Transfer Saldo", "" + t.get("nama"), "" + t.get("msisdn"), amount, null,
                "BUKTI TRANSFER SALDO\nKEPADA : " + t.get("nama") + " (" + t.get("msisdn") + ")\nKET    : " + t.get("desc")
                        + "\nJUMLAH : " + rp(amount) + "\n");
        move(amount, false, "Transfer ke " + t.get("nama"));
        return row("ok", "1");
    }

    // ---- transapi.php ----

    Object trans(Map<String, String> p) {
        // transapi is tied to the member only by custid; unlike memberapi, it needs no pkey.
        if (!p.getOrDefault("custid", "").equals(member.get("mitraid"))) return rc("05", "ID mitra tidak dikenal");
        String tipe = p.getOrDefault("tipe", ""), produk = p.getOrDefault("produk", "");
        String idpel = p.getOrDefault("idpel", "").trim();
        if (tipe.equals("payment")) return payment(p.getOrDefault("trxref", ""), p.getOrDefault("pin", ""));
        if (tipe.equals("inquirytrf")) {
            long amount = amount(p.get("nominal"));
            if (amount < 0) return rc("13", "Nominal harus antara " + rp(MIN_TRX) + " dan " + rp(MAX_TRX));
            Map<String, Object> to = find(downlines, "msisdn", idpel);
            if (to == null) to = find(downlines, "idmitra", idpel);
            if (to == null) return rc("14", "Nomor tujuan tidak terdaftar");
            String ref = ref();
            pending.put(ref, row("type", "transfer", "trxref", ref, "nominal", amount, "desc", p.getOrDefault("desc", ""),
                    "nama", to.get("nama"), "msisdn", to.get("msisdn"), "tanggal", now()));
            Map<String, Object> r = row("rc", "00", "trxref", ref, "nominal", "" + amount, "desc", p.getOrDefault("desc", ""),
                    "msisdn", to.get("msisdn"), "nama", to.get("nama"));
            saveIdpel(p, "" + to.get("nama"), "" + to.get("msisdn"), r);
            return r;
        }
        if (!tipe.equals("inquiry")) return rc("30", "Tipe transaksi tidak dikenal");
        if (produk.equals("reqpay")) {
            long amount = amount(p.get("nominal"));
            if (amount < 0) return rc("13", "Nominal harus antara " + rp(MIN_TRX) + " dan " + rp(MAX_TRX));
            String ref = "VQR" + next++;
            pending.put(ref, row("type", "reqpay", "trxref", ref, "nominal", amount, "desc", p.getOrDefault("desc", ""),
                    "nama", member.get("nama"), "msisdn", member.get("msisdn"), "from", member.get("mitraid"), "tanggal", now()));
            Map<String, Object> r = row("rc", "00", "trxref", ref, "nominal", "" + amount, "desc", p.getOrDefault("desc", ""),
                    "nama", member.get("nama"), "msisdn", member.get("msisdn"));
            saveIdpel(p, p.getOrDefault("desc", "").isEmpty() ? "Pembayaran" : p.get("desc"), "" + amount, r);
            return r;
        }
        if (!Arrays.asList("plnprepaid", "plnpostpaid", "pulsa", "paketdata").contains(produk))
            return rc("13", "Produk tidak dikenal");
        if (!idpel.matches("\\d{6,16}")) return rc("14", "Nomor pelanggan tidak valid");
        String code = produk.equals("plnprepaid") || produk.equals("pulsa") ? p.getOrDefault("nominal", "") : p.getOrDefault("pan", "");
        long nominal, admin = produk.startsWith("pln") ? ADMIN_PLN : 0;
        // The bill is invented from the last two digits of the customer number. For 123456789012
        // it is 50000 + 12 * 1000 = 62000, plus the 2500 admin fee, so the total is 64500.
        if (produk.equals("plnpostpaid")) nominal = 50000 + Long.parseLong(idpel.substring(idpel.length() - 2)) * 1000;
        else if (prices.containsKey(code)) nominal = prices.get(code);
        else return rc("13", "Pilih produk");
        String ref = ref();
        // No biller is asked. The name is always "Pelanggan " plus the number, and the price comes
        // from the prices map seeded in seedCatalogue.
        Map<String, Object> r = row("rc", "00", "trxref", ref, "nominal", nominal, "admin", admin, "total", "" + (nominal + admin),
                "idpel", idpel, "nama", "Pelanggan " + idpel, "namaproduk", produk.equals("plnpostpaid") ? names.get(produk) : names.get(code));
        // The prepaid tariff is one fixed value for every customer.
        if (produk.equals("plnprepaid")) r.put("tarif", "R1/1300VA");
        if (produk.equals("plnpostpaid")) {
            // The period is always the previous month, written with English month names.
            r.put("periode", LocalDate.now().minusMonths(1).format(DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH)));
            r.put("reffid", "REF" + idpel);
        }
        pending.put(ref, row("type", "ppob", "trxref", ref, "produk", produk, "code", code, "nominal", nominal, "admin", admin,
                "idpel", idpel, "nama", r.get("nama"), "namaproduk", r.get("namaproduk"), "tanggal", now()));
        saveIdpel(p, "" + r.get("nama"), idpel, r);
        return r;
    }

    Object payment(String trxref, String pin) {
        Map<String, Object> t = pending.get(trxref);
        if (t == null || !t.get("type").equals("ppob")) return rc("40", "Inquiry tidak ditemukan atau sudah dibayar");
        if (!pin.equals(member.get("pin"))) return rc("55", "PIN salah");
        long nominal = (Long) t.get("nominal"), admin = (Long) t.get("admin"), total = nominal + admin;
        if (balance < total) return rc("51", "Saldo tidak cukup");
        pending.remove(trxref);
        String produk = (String) t.get("produk");
        String sn = null;
        int trxid = next;
        // The token and serial come from a Random seeded with the trxid this payment will get,
        // because addTransaction takes the same next. So they are the same for that trxid on every
        // run. %019d on a non-negative long gives exactly 19 digits. A prepaid token is "5" plus
        // these digits, 20 digits in five groups of four. Other products get "SN" plus the last 12
        // digits.
        String digits = String.format("%019d", new Random(trxid).nextLong() & Long.MAX_VALUE);
        if (produk.equals("plnprepaid")) sn = ("5" + digits).replaceAll("(\\d{4})(?=\\d)", "$1-");
        else if (!produk.equals("plnpostpaid")) sn = "SN" + digits.substring(7);
        StringBuilder resi = new StringBuilder("STRUK " + names.get(produk).toUpperCase(Locale.ROOT) + "\n");
        resi.append("IDPEL  : ").append(t.get("idpel")).append("\nNAMA   : ").append(t.get("nama"))
                .append("\nPRODUK : ").append(t.get("namaproduk")).append("\nHARGA  : ").append(rp(nominal))
                .append("\nADMIN  : ").append(rp(admin)).append("\nTOTAL  : ").append(rp(total)).append('\n');
        if (sn != null) resi.append(produk.equals("plnprepaid") ? "TOKEN  : " : "SN     : ").append(sn).append('\n');
        Map<String, Object> row = addTransaction(produk, names.get(produk), "" + t.get("nama"), "" + t.get("idpel"), total, sn,
                resi.toString());
        move(total, false, names.get(produk) + " " + t.get("idpel"));
        return row("rc", "00", "resi", resi.toString(), "trxid", row.get("trxid"), "saldo", "" + balance);
    }

    void saveIdpel(Map<String, String> p, String nama, String nomor, Map<String, Object> reply) {
        String jenis = p.getOrDefault("saveidpel", "");
        if (jenis.isEmpty()) return;
        for (Map<String, Object> c : contacts) if (c.get("jenis").equals(jenis) && c.get("nomor").equals(nomor)) return;
        contacts.add(row("id", next++, "nama", nama, "nomor", nomor, "jenis", jenis));
        reply.put("reloadcontact", "1");
    }

    // ---- store helpers ----

    Map<String, Object> addTransaction(String produk, String label, String nama, String idpel, long nominal, String sn, String resi) {
        Map<String, Object> t = row("trxid", "" + next++, "tanggal", now(), "produk", produk, "nama", nama, "idpel", idpel,
                "label", label, "resi", resi, "sn", sn, "nominal", "" + nominal, "icon", icon(produk), "status", "Sukses");
        transactions.add(t);
        return t;
    }

    void move(long amount, boolean credit, String desk) {
        long before = balance;
        balance += credit ? amount : -amount;
        mutations.add(row("tanggal", now(), "desk", desk, "dk", credit ? "kredit" : "debit", "jml", "" + amount,
                "awal", "" + before, "akhir", "" + balance));
    }

    static List<Object> between(List<Map<String, Object>> rows, Map<String, String> p) {
        String from = p.getOrDefault("tgl1", ""), to = p.getOrDefault("tgl2", "");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            String day = ((String) r.get("tanggal")).substring(0, 10);
            if (from.matches("\\d{4}-\\d{2}-\\d{2}") && day.compareTo(from) < 0) continue;
            if (to.matches("\\d{4}-\\d{2}-\\d{2}") && day.compareTo(to) > 0) continue;
            out.add(r);
        }
        return out;
    }

    static Map<String, Object> find(List<Map<String, Object>> rows, String key, Object value) {
        for (Map<String, Object> r : rows) if (String.valueOf(r.get(key)).equals(String.valueOf(value))) return r;
        return null;
    }

    String ref() {
        return "REF" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyMMddHHmmss")) + next++;
    }

    static long amount(String s) {
        if (s == null || !s.matches("\\d{1,9}")) return -1;
        long v = Long.parseLong(s);
        return v < MIN_TRX || v > MAX_TRX ? -1 : v;
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String now() { return LocalDateTime.now().format(TIME); }

    static String rp(long v) { return "Rp " + String.format(Locale.ROOT, "%,d", v).replace(',', '.'); }

    static Map<String, Object> ok(String msg) { return row("ok", "1", "okmsg", msg); }

    static Map<String, Object> err(String msg) { return row("ok", "0", "errmsg", msg); }

    static Map<String, Object> rc(String rc, String msg) { return row("rc", rc, "errmsg", msg); }

    static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static List<Object> list(Object... items) { return new ArrayList<>(Arrays.asList(items)); }

    // ---- wire formats ----

    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Text parts go into params; the part named "file" goes into file[0]. */
    static void multipart(byte[] body, String type, Map<String, String> params, byte[][] file) {
        String boundary = type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = headers.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            if (name.equals(headers)) continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) {
                if (name.equals("file")) file[0] = bytes;
                params.put(name, bytes.length + " bytes");
            } else {
                params.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        json(sb, v);
        return sb.toString();
    }

    static void json(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                json(sb, String.valueOf(e.getKey()));
                sb.append(':');
                json(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object o : (List<?>) v) {
                sb.append(sep);
                json(sb, o);
                sep = ",";
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c == '\n') sb.append("\\n");
                else if (c == '\r') sb.append("\\r");
                else if (c == '\t') sb.append("\\t");
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    /** A w x h PNG of one RGB colour. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    static String page(String name) {
        String title = name.equals("tos") ? "Syarat dan Ketentuan" : name.equals("privacy") ? "Kebijakan Privasi"
                : name.equals("pay") ? "Pembayaran Deposit" : "Petunjuk Penggunaan";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>Halaman " + title.toLowerCase(Locale.ROOT) + " layanan VISI (server pengganti).</p></body></html>";
    }

}
