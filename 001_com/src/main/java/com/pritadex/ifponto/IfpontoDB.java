/*
 * Keeps a local SQLite store of time-clock devices, people, their cards and biometric templates,
 * and clock-in events, and hands them out as JSON arrays. open creates the database file from the
 * bundled rep.sql script when it is missing, then prepares every SQL constant once on a single
 * connection; the query and update methods run through DB helpers on those statements, so open
 * must succeed before any of them, and close releases them. Incoming JSON flows downward:
 * updateDevices upserts each device and passes its pessoas to updateUserList, which upserts each
 * person, links it to the device, and then calls updateCartoes and updateBio. Outgoing work uses
 * status columns as a handshake: getPendingUsers and getNotSyncEvents mark the rows they return,
 * and the update and rollback methods either confirm those rows or put them back for the next
 * read. main is a command-line harness that opens a database file and invokes one named method.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.DB;
import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.IfaceObserver;
import com.pritadex.utils.Producer;
import com.pritadex.utils.Util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Producer subclass whose messages (levels 1, 2 and 4 here) report database errors and
 * initialization. The connection and the prepared statements are instance state shared by all
 * methods, so one instance works against one SQLite file.
 */
public class IfpontoDB extends Producer {

    /**
     * Opened by open and used by every prepared statement; it stays null until open reaches
     * DriverManager, which lets close return early.
     */
    protected Connection conn = null;
    /**
     * Filesystem path of the SQLite file, used both for the existence check in initDB and in the
     * jdbc:sqlite URL.
     */
    protected String db = null;
    /**
     * Kept only so close can release the statements; it is assigned after the last
     * prepareStatement returns, so it stays null if preparing any of them throws.
     */
    protected PreparedStatement[] pstmts;

    public IfpontoDB() {
        super();
    }

    /**
     * Reads the database path from the argument named db through Util.getValueFromArgs; the pipe
     * goes to Producer.
     */
    public IfpontoDB(long[] pipe, String args[]) {
        super(pipe, args);
        this.db = Util.getValueFromArgs(args, "db");
    }
    
    public IfpontoDB(String db, IfaceObserver o) {
        super(o);
        this.db = db;
    }

    /**
     * Returns true only when it created the schema. An existing file of any content, or a missing
     * rep.sql resource, returns false without touching the database. The whole script runs through
     * one executeUpdate on a throwaway connection that is closed before open makes its own.
     */
    public boolean initDB() throws SQLException {
        File f = new File(db);
        if(f.exists()) return false;
        sendMessage(4, "Inicializa Banco de Dados.");
        String sql = Util.getContent(getClass().getResourceAsStream("/com/pritadex/ifponto/rep.sql"));
        if(sql == null) return false;
        // This local conn shadows the field, so the field is left untouched here.
        Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db);
        Statement stmt = conn.createStatement();
        stmt.executeUpdate(sql);
        stmt.close();
        conn.close();
        return true;
    }

    /**
     * Adapter for the string-argument calling style: args are ignored, and the boolean result
     * becomes 0 on success or -1 on failure.
     */
    public long open(String args[]) {
        if(!open()) return -1;
        return 0;
    }

    /**
     * initDB must finish before DriverManager opens the same path, because opening an absent
     * SQLite file creates an empty one and initDB would then skip the schema. Any SQLException,
     * including one thrown by initDB, is reported at level 1 and yields false.
     */
    public boolean open() {
        try {
            initDB();
            conn = DriverManager.getConnection("jdbc:sqlite:" + db);
            // Each assignment fills the named field and the array slot at once; close walks the
            // array, while the methods bind through the fields.
            pstmts = new PreparedStatement[]{
                pstmt_Upsert_equipamento = conn.prepareStatement(Upsert_equipamento),
                pstmt_Upsert_pessoa = conn.prepareStatement(Upsert_pessoa),
                pstmt_Upsert_pessoa_equipamento = conn.prepareStatement(Upsert_pessoa_equipamento),
                pstmt_Upsert_cartao = conn.prepareStatement(Upsert_cartao),
                pstmt_Delete_bio = conn.prepareStatement(Delete_bio),
                pstmt_Upsert_bio = conn.prepareStatement(Upsert_bio),
                pstmt_Select_devices = conn.prepareStatement(Select_devices),
                pstmt_Select_device = conn.prepareStatement(Select_device),
                pstmt_Select_device_config = conn.prepareStatement(Select_device_config),
                pstmt_Select_pessoas = conn.prepareStatement(Select_pessoas),
                pstmt_Select_pessoa_nome = conn.prepareStatement(Select_pessoa_nome),
                pstmt_Select_pessoa_pis = conn.prepareStatement(Select_pessoa_pis),
                pstmt_Select_pendentes = conn.prepareStatement(Select_pendentes),
                pstmt_Update_pendentes = conn.prepareStatement(Update_pendentes),
                pstmt_Select_cartoes = conn.prepareStatement(Select_cartoes),
                pstmt_Select_bios = conn.prepareStatement(Select_bios),
                pstmt_Select_ultimo_evento = conn.prepareStatement(Select_ultimo_evento),
                pstmt_Insert_evento_pis = conn.prepareStatement(Insert_evento_pis),
                pstmt_Insert_evento_login = conn.prepareStatement(Insert_evento_login),
                pstmt_Select_eventos = conn.prepareStatement(Select_eventos),
                pstmt_Update_evento = conn.prepareStatement(Update_evento)
            };
            return true;
        }
        catch(SQLException e) {
            sendMessage(1, e.getMessage());
        }
        return false;
    }    

    public long close(String args[]) {
        close();
        return 0;
    }

    /**
     * Returns at once when open never got a connection. Statements are closed before the
     * connection, and an exception from any close is reported at level 2 and ends the remaining
     * closes.
     */
    public void close() {
        try {
            if(conn == null) return;
            if(pstmts != null) for(PreparedStatement stmt : pstmts) stmt.close();
            conn.close();
        }
        catch(SQLException e) {
            sendMessage(2, e.getMessage());
        }
    }

    /* Events */
    protected static final String Insert_evento_pis = "INSERT INTO evento (pessoa_id,equipamento_id) "+
          "SELECT p.id, e.id FROM pessoa p, equipamento e "+
          "WHERE p.pis = ? "+
            "AND e.numero = ?;";
    /**
     * The insert above selects from a cross join of pessoa and equipamento filtered by pis and
     * device numero. It adds one evento per matching pair and none when either side is unknown;
     * the binding order is pis, then numero.
     */
    protected PreparedStatement pstmt_Insert_evento_pis = null;
    /**
     * Same shape, but the person is matched by login and senha instead of pis; the parameters are
     * login, senha, then device numero.
     */
    protected static final String Insert_evento_login = "INSERT INTO evento (pessoa_id,equipamento_id) "+
          "SELECT p.id, e.id FROM pessoa p, equipamento e "+
          "WHERE p.login = ? "+
            "AND p.senha = ? "+
            "AND e.numero = ?;";
    protected PreparedStatement pstmt_Insert_evento_login = null;
    /**
     * Reads back the evento whose id is last_insert_rowid(), which SQLite tracks per connection,
     * so this must run on conn right after one of the inserts above. The afd column packs the id
     * padded to 9 digits, tipo_afd, the local time as ddmmyyyyHHMM, and the pis padded to 12
     * digits; for id 42 it starts with 000000042.
     */
    protected static final String Select_ultimo_evento = "SELECT "+
          "strftime('%d/%m/%Y %H:%M:%S', datahora, 'localtime') as datahora, "+
          "e.id as nsr, "+
          "printf('%09d%d%s%012d', e.id, tipo_afd, strftime('%d%m%Y%H%M',datahora,'localtime'), p.pis) as afd, "+
          "p.nome, "+
          "p.pis "+
        "FROM evento e, pessoa p "+
        "WHERE e.id = last_insert_rowid() "+
          "AND e.pessoa_id = p.id;";
    protected PreparedStatement pstmt_Select_ultimo_evento = null;

    /**
     * Binds user, pass and the device number as text. Returns null when the insert reports
     * failure, and otherwise the JSON row of the event just inserted.
     */
    public JSONArray insertEventLogin(String user, String pass, int nro) {
        String params[] = {user,pass,""+nro};
        if(!DB.executeUpdate(this, pstmt_Insert_evento_login, params)) return null;
        return DB.executeQuery(this, pstmt_Select_ultimo_evento, null);
    }

    /**
     * Same flow as insertEventLogin, with the person found by pis.
     */
    public JSONArray insertEventPIS(String pis, int nro) {
        String params[] = {pis,""+nro};
        if(!DB.executeUpdate(this, pstmt_Insert_evento_pis, params)) return null;
        return DB.executeQuery(this, pstmt_Select_ultimo_evento, null);
    }

    /* Equipments */
    protected static final String Select_devices = "SELECT "+
          "codigo_ifponto as codigo, "+
          "numero as nro, "+
          "modelo, "+
          "nome, "+
          "ip, "+
          "porta, "+
          "login as user, "+
          "senha as pass "+
        "FROM equipamento;";
    protected PreparedStatement pstmt_Select_devices = null;
    /**
     * Built by cutting the trailing semicolon from Select_devices and appending an alias and a
     * filter, which gives ... FROM equipamento e WHERE e.numero = ?; this keeps the column list
     * identical to getDevices.
     */
    protected static final String Select_device = 
        Select_devices.substring(
            0,Select_devices.length()-1
        )+
        " e WHERE e.numero = ?;";
    protected PreparedStatement pstmt_Select_device = null;
    /**
     * Sixteen parameters: nine for the insert, then seven for the update branch in that order.
     * When the codigo_ifponto row already exists, numero and codigo_ifponto are left unchanged.
     */
    protected static final String Upsert_equipamento = "INSERT INTO equipamento("+
        "codigo_ifponto,numero,modelo,nome,ip,porta,login,senha,config"+
        ") VALUES(?,?,?,?,?,?,?,?,?) "+
        "ON CONFLICT(codigo_ifponto) DO UPDATE SET "+
          "dtupdated = CURRENT_TIMESTAMP, "+
          "modelo = ?, "+
          "nome = ?, "+
          "ip = ?, "+
          "porta = ?, "+
          "login = ?, "+
          "senha = ?, "+
          "config = ?;";
    protected PreparedStatement pstmt_Upsert_equipamento = null;

    /**
     * The aliases codigo, nro, user and pass match keys that updateDevices reads, so a device read
     * here has the names the upsert expects, apart from json_config.
     */
    public JSONArray getDevices() {
        return DB.executeQuery(this, pstmt_Select_devices, null);
    }

    /**
     * nro is turned into text for the e.numero filter.
     */
    public JSONArray getDeviceByNro(int nro) {
        String params[] = {""+nro};
        return DB.executeQuery(this, pstmt_Select_device, params);
    }

    /**
     * The server's json_config stored for the device numbered nro.
     */
    protected static final String Select_device_config = "SELECT config FROM equipamento WHERE numero = ?;";
    protected PreparedStatement pstmt_Select_device_config = null;

    /**
     * Returns the config column, which updateDevices fills from each device's json_config key.
     */
    public JSONArray getDeviceConfig(int nro) {
        String params[] = {""+nro};
        return DB.executeQuery(this, pstmt_Select_device_config, params);
    }

    /**
     * The number passed in is bound to e.codigo_ifponto in Select_pessoas, not to numero. Only
     * people with a pessoa_equipamento row for that device are listed.
     */
    public JSONArray getDeviceUsers(int nro) {
        String params[] = {""+nro};
        return DB.executeQuery(this, pstmt_Select_pessoas, params);
    }

    /* Users */
    protected static final String Select_pessoa_pis = "SELECT "+
          "p.id_ifponto, p.pis, p.nome, p.verificar_biometria, p.dtupdated "+
        "FROM pessoa p WHERE p.pis = ?;";
    protected PreparedStatement pstmt_Select_pessoa_pis = null;

    /**
     * Exact match on pis with no join, so people linked to no device are found as well.
     */
    public JSONArray getUserByPis(String pis) {
        String params[] = {pis};
        return DB.executeQuery(this, pstmt_Select_pessoa_pis, params);
    }

    /**
     * Wraps the name in % wildcards for a substring LIKE; for example, Ana becomes %Ana%. Because
     * Select_pessoa_nome joins pessoa_equipamento, a person appears once per linked device and not
     * at all without one.
     */
    public JSONArray getUserByName(String nome) {
        String params[] = {"%"+nome+"%"};
        return DB.executeQuery(this, pstmt_Select_pessoa_nome, params);
    }
    
    /**
     * Parameters are operacao, device codigo_ifponto, then person codigo_ifponto. When the link
     * already exists, operacao keeps its stored value and the row is reset to situacao 1,
     * unsynchronized, with no error, which queues it again for getPendingUsers.
     */
    protected static final String Upsert_pessoa_equipamento = "INSERT INTO pessoa_equipamento(equipamento_id,pessoa_id,operacao) "+
        "SELECT e.id, p.id, ? FROM equipamento e, pessoa p "+
        "WHERE e.codigo_ifponto = ? AND p.codigo_ifponto = ? "+
        "ON CONFLICT(equipamento_id, pessoa_id) DO UPDATE SET "+
          "dtupdated = CURRENT_TIMESTAMP, "+
          "situacao = 1, "+
          "sincronizado = FALSE, "+
          "erro = '';";
    protected PreparedStatement pstmt_Upsert_pessoa_equipamento = null;

    /* Biometria */
    protected static final String Delete_bio = "DELETE FROM biometria WHERE pessoa_id IN "+
        "(SELECT id FROM pessoa WHERE codigo_ifponto = ?);";
    protected PreparedStatement pstmt_Delete_bio = null;
    /**
     * Delete_bio and this insert both find the person by codigo_ifponto. The parameters here are
     * template, vendor, encode, then that codigo; because this is a plain insert, updateBio clears
     * the old rows first.
     */
    protected static final String Upsert_bio = "INSERT INTO biometria(pessoa_id,template,vendor,encode) "+
        "SELECT p.id,?,?,? FROM pessoa p WHERE p.codigo_ifponto = ?;";
    protected PreparedStatement pstmt_Upsert_bio = null;
    /**
     * Adds a templates array to each element, looked up by its pessoa_id (the internal pessoa id,
     * not codigo_ifponto), and returns the same array changed in place. Every element must carry
     * pessoa_id.
     */
    public JSONArray getBio(JSONArray a) {
        IfaceJSONIter j = new IfaceJSONIter() {
            public int perform(JSONObject o, Object data[], int index[]) {
                String pessoa_id = o.get("pessoa_id").toString();
                index[0]++;
                String params[] = {pessoa_id};
                o.put("templates", DB.executeQuery(IfpontoDB.this,
                    IfpontoDB.this.pstmt_Select_bios, params));
                return 0;
            }
        };
        int count[] = new int[] {0};
        Util.jsonIter(a,j,new Object[]{conn},count);
        return a;
    }

    /* Historico de Eventos */
    /**
     * Events of the device numbered nro with sincronizado 0; each one returned is marked 1 until
     * rollbackNotSyncEvents sets it back to 0. "nsr" is the evento id.
     */
    protected static final String Select_eventos = "SELECT "+
          "strftime('%d/%m/%Y %H:%M:%S', e.datahora, 'localtime') as datahora, "+
          "e.id as nsr, "+
          "printf('%09d%d%s%012d', e.id, e.tipo_afd, strftime('%d%m%Y%H%M',e.datahora,'localtime'), p.pis) as afd, "+
          "p.nome, "+
          "p.pis "+
        "FROM evento e, pessoa p, equipamento q "+
        "WHERE e.pessoa_id = p.id AND e.equipamento_id = q.id "+
          "AND e.sincronizado = 0 AND q.numero = ?;";
    protected PreparedStatement pstmt_Select_eventos = null;
    protected static final String Update_evento = "UPDATE evento SET sincronizado = ? WHERE id = ?;";
    protected PreparedStatement pstmt_Update_evento = null;

    /**
     * Sets sincronizado of every event of a (by its "nsr") and returns how many were visited.
     */
    protected int markEvents(JSONArray a, String sincronizado) {
        IfaceJSONIter j = new IfaceJSONIter() {
            public int perform(JSONObject o, Object data[], int index[]) {
                index[0]++;
                // data[0] is the sincronizado value handed to jsonIter. The count grows before the
                // update, so events whose update fails are still counted.
                String update[] = new String[]{(String)data[0],o.get("nsr").toString()};
                DB.executeUpdate(IfpontoDB.this, IfpontoDB.this.pstmt_Update_evento, update);
                return 0;
            }
        };
        int count[] = new int[] {0};
        Util.jsonIter(a,j,new Object[]{sincronizado},count);
        return count[0];
    }

    /**
     * Marking each returned event with 1 right after the read is what keeps a second call from
     * returning it again. A null query result is passed back without marking.
     */
    public JSONArray getNotSyncEvents(int nro) {
        String params[] = {""+nro};
        JSONArray a = DB.executeQuery(this, pstmt_Select_eventos, params);
        if(a == null) return null;
        markEvents(a, "1");
        return a;
    }

    /**
     * Puts events back to sincronizado 0 so the next getNotSyncEvents returns them again; a must
     * hold the nsr keys produced by that call.
     */
    public int rollbackNotSyncEvents(JSONArray a) {
        return markEvents(a, "0");
    }

    /* Usuarios Pendentes de Sincronização */
    protected static final String Select_pendentes = "SELECT "+
        "pe.pessoa_id, pe.equipamento_id, p.codigo_ifponto as codigo, p.nome, p.pis, "
            +"p.verificar_biometria, pe.operacao as tipo "+
        "FROM pessoa p, pessoa_equipamento pe, equipamento e WHERE "+
        "pe.pessoa_id = p.id AND pe.equipamento_id = e.id "+
          "AND pe.situacao = 1 AND e.codigo_ifponto = ?;";
    /**
     * Select_pendentes binds the device's codigo_ifponto and returns both internal ids, which the
     * status updates below use as their key.
     */
    protected PreparedStatement pstmt_Select_pendentes = null;
    /**
     * Statuses written through this update: getPendingUsers sets situacao 2, updatePendingUsers
     * sets 3 with erro OK, and rollbackPendingUsers sets 1, the only value Select_pendentes reads.
     * The parameters are situacao, sincronizado, erro, pessoa_id, equipamento_id.
     */
    protected static final String Update_pendentes = "UPDATE pessoa_equipamento SET "+
        "situacao = ?, sincronizado = ?, erro = ? WHERE "+
        "pessoa_id = ? AND equipamento_id = ?;";
    protected PreparedStatement pstmt_Update_pendentes = null;
    /**
     * Only active cards are returned. The aliases nro, tipo, hrinicio, hrfim and liberador are the
     * same key names updateCartoes reads.
     */
    protected static final String Select_cartoes = "SELECT "+
          "c.numero as nro, "+
          "c.tipo, "+
          "c.hrinicio, "+
          "c.hrfim, "+
          "c.liberador, "+
          "c.json "+
        "FROM cartao c WHERE c.ativo = 1 AND c.pessoa_id = ?;";
    protected PreparedStatement pstmt_Select_cartoes = null;
    protected static final String Select_bios = "SELECT "+
          "b.vendor, b.encode, b.template, b.json "+
        "FROM biometria b WHERE b.pessoa_id = ?;";
    protected PreparedStatement pstmt_Select_bios = null;
    
    /**
     * The number is bound to e.codigo_ifponto. Each pending row gets nro_cartao and templates,
     * both looked up by the internal pessoa_id, and its link then moves to situacao 2, so later
     * calls skip it until updatePendingUsers or rollbackPendingUsers runs.
     */
    public JSONArray getPendingUsers(int nro) {
        IfaceJSONIter j = new IfaceJSONIter() {
            public int perform(JSONObject o, Object data[], int index[]) {
                String pessoa_id = o.get("pessoa_id").toString();
                String equipamento_id = o.get("equipamento_id").toString();
                index[0]++;
                String params[] = {pessoa_id};
                o.put("nro_cartao", DB.executeQuery(IfpontoDB.this,
                    IfpontoDB.this.pstmt_Select_cartoes, params));
                o.put("templates", DB.executeQuery(IfpontoDB.this,
                    IfpontoDB.this.pstmt_Select_bios, params));
                // The order follows Update_pendentes: situacao 2, sincronizado 0, empty erro, then
                // the two ids.
                String update[] = new String[]{"2","0","",pessoa_id, equipamento_id};
                DB.executeUpdate(IfpontoDB.this, IfpontoDB.this.pstmt_Update_pendentes, update);
                return 0;
            }
        };
        String params[] = {""+nro};
        JSONArray a = DB.executeQuery(this, pstmt_Select_pendentes, params);
        int count[] = new int[] {0};
        Util.jsonIter(a,j,new Object[]{conn},count);
        return a;
    }
    
    /**
     * Confirms rows returned by getPendingUsers. Each element needs pessoa_id and equipamento_id,
     * and the return value counts the elements visited.
     */
    public int updatePendingUsers(JSONArray a) {
        IfaceJSONIter j = new IfaceJSONIter() {
            public int perform(JSONObject o, Object data[], int index[]) {
                String pessoa_id = o.get("pessoa_id").toString();
                String equipamento_id = o.get("equipamento_id").toString();
                index[0]++;
                String update[] = new String[]{"3","0","OK",pessoa_id, equipamento_id};
                DB.executeUpdate(IfpontoDB.this, IfpontoDB.this.pstmt_Update_pendentes, update);
                return 0;
            }
        };
        int count[] = new int[] {0};
        Util.jsonIter(a,j,new Object[]{conn},count);
        return count[0];
    }

    /**
     * Returns the rows to situacao 1 so that Select_pendentes picks them up again.
     */
    public int rollbackPendingUsers(JSONArray a) {
        IfaceJSONIter j = new IfaceJSONIter() {
            public int perform(JSONObject o, Object data[], int index[]) {
                String pessoa_id = o.get("pessoa_id").toString();
                String equipamento_id = o.get("equipamento_id").toString();
                index[0]++;
                String update[] = new String[]{"1","0","",pessoa_id, equipamento_id};
                DB.executeUpdate(IfpontoDB.this, IfpontoDB.this.pstmt_Update_pendentes, update);
                return 0;
            }
        };
        int count[] = new int[] {0};
        Util.jsonIter(a,j,new Object[]{conn},count);
        return count[0];
    }

    /**
     * The codigo in obj is the person's codigo_ifponto, which both Delete_bio and Upsert_bio
     * resolve to the internal id.
     */
    public int updateBio(JSONObject obj) {
        JSONArray a = (JSONArray)obj.get("templates");
        if(a == null) return 0;
        IfaceJSONIter j = new IfaceJSONIter() {
            public int perform(JSONObject o, Object data[], int index[]) {
                String pessoa_id = (String)data[1];
                index[0]++;
                // Supplies vendor unknown and encode b64 through Util.fillObject before the values
                // are read.
                Util.fillObject(o, new String[]{
                    "vendor","unknown",
                    "encode","b64"
                });
                // The null slot stands where the fourth SQL parameter, the person's codigo, goes,
                // and the trailing array holds that codigo. When no array comes back, the template
                // is skipped but still counted.
                String params[] = Util.fillStringArray(o, new String[]{
                    "template",
                    "vendor",
                    "encode",
                    null
                }, new String[]{pessoa_id});
                if(params != null) {
                    DB.executeUpdate(IfpontoDB.this, pstmt_Upsert_bio, params);
                }
                return 0;
            }
        };
        String pessoa_id = obj.get("codigo").toString();
        // Stored templates are replaced only when at least one arrives; an empty templates array,
        // like a missing one, leaves them as they are.
        if(a.size() > 0) {
            DB.executeUpdate(this, pstmt_Delete_bio, new String[]{pessoa_id});
        }
        int count[] = new int[] {0};
        Util.jsonIter(a,j,new Object[]{conn,pessoa_id},count);
        return count[0];
    }

    /**
     * Cards are unique by numero: on conflict every field except pessoa_id and numero is
     * rewritten, so an existing card number stays with the person already stored. Fourteen
     * parameters: seven insert values, the person codigo, then six update values.
     */
    protected static final String Upsert_cartao = "INSERT INTO cartao(pessoa_id,numero,"+
        "tipo,tecnologia,hrinicio,hrfim,liberador,ativo) "+
        "SELECT p.id,?,?,?,?,?,?,? FROM pessoa p WHERE p.codigo_ifponto = ? "+
        "ON CONFLICT(numero) DO UPDATE SET "+
          "dtupdated = CURRENT_TIMESTAMP, "+
          "tipo = ?, "+
          "tecnologia = ?, "+
          "hrinicio = ?, "+
          "hrfim = ?, "+
          "liberador = ?, "+
          "ativo = ?;";
    protected PreparedStatement pstmt_Upsert_cartao = null;

    /**
     * Reads nro_cartao, the key getPendingUsers writes, and uses obj's codigo as the person's
     * codigo_ifponto.
     */
    public int updateCartoes(JSONObject obj) {
        JSONArray a = (JSONArray)obj.get("nro_cartao");
        if(a == null) return 0;
        IfaceJSONIter j = new IfaceJSONIter() {
            public int perform(JSONObject o, Object data[], int index[]) {
                String pessoa_id = (String)data[1];
                index[0]++;
                Util.fillObject(o, new String[]{
                    "tipo","Funcionário",
                    "tecnologia","Proximidade",
                    "hrinicio","",
                    "hrfim","",
                    "liberador","0",
                    "ativo","1"
                });
                // The key order mirrors Upsert_cartao: the null entry marks the eighth parameter,
                // the person codigo, and the last six repeat values for the update branch.
                String params[] = Util.fillStringArray(o, new String[]{
                    "nro",
                    "tipo",
                    "tecnologia",
                    "hrinicio",
                    "hrfim",
                    "liberador",
                    "ativo",
                    null,
                    "tipo",
                    "tecnologia",
                    "hrinicio",
                    "hrfim",
                    "liberador",
                    "ativo"
                }, new String[]{pessoa_id});
                if(params != null) {
                    DB.executeUpdate(IfpontoDB.this, pstmt_Upsert_cartao, params);
                }
                return 0;
            }
        };
        int count[] = new int[] {0};
        String pessoa_id = obj.get("codigo").toString();
        Util.jsonIter(a,j,new Object[]{conn,pessoa_id},count);
        return count[0];
    }

    /**
     * Nine parameters: codigo_ifponto, nome, pis, id_ifponto and verificar_biometria for the
     * insert, then the last four again for the update.
     */
    protected static final String Upsert_pessoa = "INSERT INTO pessoa"+
        "(codigo_ifponto,nome,pis,id_ifponto,verificar_biometria) VALUES (?,?,?,?,?) "+
        "ON CONFLICT(codigo_ifponto) DO UPDATE SET "+
          "dtupdated = CURRENT_TIMESTAMP, "+
          "nome = ?, "+
          "pis = ?, "+
          "id_ifponto = ?, "+
          "verificar_biometria = ?;";
    protected PreparedStatement pstmt_Upsert_pessoa = null;

    protected static final String Select_pessoas = "SELECT "+
          "p.id_ifponto, p.pis, p.nome, p.verificar_biometria, p.dtupdated "+
        "FROM pessoa p, pessoa_equipamento pe, equipamento e WHERE "+
          "pe.pessoa_id = p.id AND pe.equipamento_id = e.id AND e.codigo_ifponto = ?;";
    protected PreparedStatement pstmt_Select_pessoas = null;

    protected static final String Select_pessoa_nome = "SELECT "+
          "p.id_ifponto, p.pis, p.nome, p.verificar_biometria, p.dtupdated "+
        "FROM pessoa p, pessoa_equipamento pe, equipamento e WHERE "+
          "pe.pessoa_id = p.id AND pe.equipamento_id = e.id AND p.nome LIKE ?;";
    protected PreparedStatement pstmt_Select_pessoa_nome = null;

    /**
     * obj is a device with codigo and pessoas. Each person is upserted, linked to that device, and
     * then has its cards and templates stored. A failed person or link upsert skips the rest for
     * that person, yet the return value still counts every element visited.
     */
    public int updateUserList(JSONObject obj) {
        JSONArray a = (JSONArray)obj.get("pessoas");
        if(a == null) return 0;
        IfaceJSONIter j = new IfaceJSONIter() {
            public int perform(JSONObject o, Object data[], int index[]) {
                String equipamento_id = (String)data[1];
                index[0]++;
                Util.fillObject(o,new String[]{
                    "verificar_biometria","1"
                });
                // The string from Device.getID is used below as a key name of o. It fills
                // id_ifponto and, when o has no pis key, the pis column as well.
                String id_ifponto = Device.getID(o);
                String pis = id_ifponto;
                if(o.containsKey("pis")) pis = "pis";
                String params[] = Util.fillStringArray(o, new String[]{
                    "codigo","nome",pis,id_ifponto,"verificar_biometria",
                    "nome",pis,id_ifponto,"verificar_biometria"
                },null);
                if(params == null) return 0;
                if(!DB.executeUpdate(IfpontoDB.this, pstmt_Upsert_pessoa, params)) return 0;
                // A missing tipo becomes incluir, which is stored as the link's operacao.
                String tipo = "incluir";
                if(o.containsKey("tipo")) tipo = o.get("tipo").toString();
                String params2[] = new String[]{
                    tipo,equipamento_id,o.get("codigo").toString()
                };
                if(!DB.executeUpdate(IfpontoDB.this, pstmt_Upsert_pessoa_equipamento, params2)) return 0;
                // The person object itself is passed, so its own codigo becomes the key for its
                // cards and templates.
                IfpontoDB.this.updateCartoes(o);
                IfpontoDB.this.updateBio(o);
                return 0;
            }
        };
        int count[] = new int[] {0};
        String equipamento_id = obj.get("codigo").toString();
        Util.jsonIter(a,j,new Object[]{conn, equipamento_id},count);
        return count[0];
    }
    /**
     * Wraps a bare list with the device codigo so the JSONObject form can read pessoas and codigo.
     * codigo is stored as an Integer and read back through toString.
     */
    public int updateUserList(JSONArray pessoas, int codigo) {
        JSONObject obj = new JSONObject();
        obj.put("pessoas", pessoas);
        obj.put("codigo", codigo);
        return updateUserList(obj);
    }
    
    /* Update Devices */
    public int updateDevices(JSONArray a) {
        // Gives user, pass and json_config empty defaults through Util.fillObject, and the sixteen
        // keys follow Upsert_equipamento's parameter order. A device that carries pessoas is then
        // passed whole to updateUserList, where its codigo names the device. Returns the number of
        // devices visited, including those whose upsert failed.
        IfaceJSONIter j = new IfaceJSONIter() {
            public int perform(JSONObject o, Object data[], int index[]) {
                index[0]++;
                Util.fillObject(o, new String[]{
                    "user","",
                    "pass","",
                    "json_config",""
                });
                String params[] = Util.fillStringArray(o, new String[]{
                    "codigo","nro","modelo","nome","ip","porta","user","pass","json_config",
                    "modelo","nome","ip","porta","user","pass","json_config"
                },null);
                if(params == null) return 0;
                if(!DB.executeUpdate(IfpontoDB.this, pstmt_Upsert_equipamento, params)) return 0;
                if(o.containsKey("pessoas")) {
                    IfpontoDB.this.updateUserList(o);
                }
                return 0;
            }
        };
        int count[] = new int[] {0};
        Util.jsonIter(a,j,new Object[]{conn},count);
        return count[0];
    }

    /**
     * With fewer than two arguments it prints usage and exits with status 1. Otherwise the
     * arguments are the SQLite path (or - for ./conf/ifponto.db), the method name, then type and
     * value pairs.
     */
    public static final void main(String args[]) throws IOException {
        IfaceObserver o = new IfaceObserver() {
            public void message(Producer prod, int level, String msg) {
                System.err.println(msg);
            }
        };
        Method methods[] = IfpontoDB.class.getMethods();
        if(args.length < 2) {
            System.err.println("pritaDex - DB Test");
            System.err.println("\nUso:");
            System.err.println("\tshell$ java com.pritadex.ifponto.IfpontoDB <SQLITE> <METHOD> <TYPE> <VALUE> ... <TYPE N> <VALUE N>");
            System.err.println("\nOnde <CMD>:");
            int c = 0;
            for(Method m : methods) {
                String name = m.getName();
                // Lists only public methods whose names start with get, insert, update or roll,
                // each with its generic parameter types.
                if(!name.startsWith("get") && !name.startsWith("insert") && !name.startsWith("update") && !name.startsWith("roll")) continue;
                System.err.print("\t"+name + "(");
                Type[] params = m.getGenericParameterTypes();
                for(int i=0;i<params.length;i++) {
                    if(i>0) System.err.print(", ");
                    System.err.print(params[i].toString());
                }
                System.err.println(")");
                c++;
            }
            System.err.println("\nExemplos:");
            System.err.println("\tshell$ java com.pritadex.ifponto.Ifponto - getDevices");
            System.err.println("\tshell$ java com.pritadex.ifponto.Ifponto - updateDevices JSONArray list.json");
            System.err.println("\tshell$ java com.pritadex.ifponto.Ifponto - getDeviceByNro int 10");
            System.err.println();
            System.exit(1);
        }
        String sqlite_db = "./conf/ifponto.db";
        if(!args[0].equals("-")) sqlite_db = args[0];
        String method = args[1];
        // Any argument starting with JSON makes the next one a file path whose contents replace
        // it; updateDevices JSONArray list.json therefore passes the text of list.json.
        for(int i=2;i+1<args.length;i++) {
            if(args[i].startsWith("JSON")) {
                args[i+1] = new String(Files.readAllBytes(Paths.get(args[i+1])));
            }
        }
        IfpontoDB db = new IfpontoDB(sqlite_db,o);
        if(!db.open()) {
            System.err.println("Falha ao tentar inicializar banco de dados: "+sqlite_db);
            return;
        }
        // Once the database is open the path slot is not needed, so it is overwritten with method
        // before the whole array goes to callStringMethod.
        args[0] = "method";
        String ans = db.callStringMethod(args);
        db.close();
        // A null answer is reported on stderr; any other result goes to stdout.
        if(ans == null) {
            System.err.println("Falha ao tentar executar: "+method);
        }
        else {
            System.out.println(ans);
        }
    }

}
