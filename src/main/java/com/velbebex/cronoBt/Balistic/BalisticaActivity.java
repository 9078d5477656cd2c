/*
 * Turns the session's shot data plus the typed fields into per-distance ballistic arrays and hands
 * them to the table or chart screen. onCreate converts the incoming weight and fills the fields
 * once; each button runs calcola, which parses and checks the fields and then calls traiettoria.
 * traiettoria converts everything to SI, finds the bore angle through repeated calls to vola,
 * integrates the full flight once more with wind, and fills the result arrays in the session's
 * units. openTable and openChart read those arrays, so they run only after a successful calcola.
 */
package com.velbebex.cronoBt.Balistic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.velbebex.cronoBt.R;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/**
 * Ballistic calculator (menu ballistic). It starts from the session's velocity ("vel", in the
 * session unit), the pellet ("peso" in the unit "uni", "desc", caliber "dia" in mm), the weapon
 * ("arma") and the chronograph's temperature ("temp", °C), and asks for what the session does not
 * give: ballistic coefficient (G1, lb/in²), zero range, altitude, click value (MoA per click),
 * sight height, crosswind, range step and number of rows.
 * <p>
 * The trajectory is a point-mass one: gravity plus the G1 standard drag scaled by the ballistic
 * coefficient, deceleration = rho · v² · Cd_G1(Mach) · π / (8 · BC) with BC in kg/m², taken on
 * the velocity against the air (so the crosswind gives the drift). Air density comes from the
 * temperature and the pressure of the standard atmosphere at the altitude, the speed of sound
 * from the temperature. The bore is tilted so that the trajectory crosses the horizontal line of
 * sight, which is the sight height above the bore, at the zero range.
 * <p>
 * Columns: drop is the height against the line of departure (the bore line), path the height
 * against the line of sight, both negative below it; MoA and Mil are the path as an angle; the
 * clicks are the correction for it (positive when the point of impact is low). The drift columns
 * do the same sideways (a wind from the left, positive, drifts to the right, positive).
 * <p>
 * Everything is in the session's unit system ("unita_misura"): "0" = m, m/s, J, cm, °C, m of
 * altitude, g, mm, wind m/s; anything else = yd, fps, ft-lb, in, °F, ft of altitude, gr, in, wind
 * mph. The results go to TablesActivity (table) and GraficActivity (path chart).
 */
public class BalisticaActivity extends AppCompatActivity {

    ActionBar actionBar;
    SharedPreferences prefs;
    public EditText editVel, editPeso, editCal, editCb, editZero, editAlt, editTemp, editOptMoa,
            editOttica, editVento, editPasso, editRighe;
    public Button tabellaButton, graficoButton;

    /**
     * "0" selects metric everywhere in this class and any other value selects imperial; the value
     * goes unchanged to both result screens.
     */
    public String unita = "0";
    public String arma = "";
    public String ogiva = "";

    // valori in ingresso, nell'unità della sessione
    public double velocita, peso, calibro, cb, zero, quota, temperatura, optMoa, altezzaOttica,
            vento, passo;
    /**
     * Typed row count, truncated to an int and capped at 2000 by calcola; the trajectory has righe
     * + 1 points counting the muzzle.
     */
    public int righe;

    // risultati nell'unità della sessione: indice 0 = volata, poi una riga per passo
    public double[] range, speed, energy, drop, path, moa, mil, clkMoa, dev, devMoa, devMil, clkDev,
            tempo;
    /** punti calcolati, volata compresa */
    public int punti;

    /**
     * Standard gravity in m/s², applied along −y at every integration step.
     */
    static final double G = 9.80665;
    /** 1 lb/in² in kg/m² */
    static final double LB_IN2 = 703.0695796;
    /**
     * One minute of angle in radians, about 2.909e-4; a height divided by the distance and then by
     * this gives MoA.
     */
    static final double MOA_RAD = Math.PI / 180 / 60;
    static final double MIL_RAD = 0.001;
    static final double FPS = 3.2808399;   // fps per m/s
    static final double YARD = 0.9144;     // m
    static final double INCH = 0.0254;     // m
    static final double FOOT = 0.3048;     // m
    static final double MPH = 0.44704;     // m/s
    static final double GRANO = 0.06479891; // g
    static final double FT_LB = 0.737562149; // ft-lb per J
    /**
     * A 50 m flight at about 250 m/s takes some 2000 steps; a larger step means fewer steps and a
     * coarser result.
     */
    static final double DT = 0.0001;       // s, passo di integrazione

    /** Standard G1 drag function: Mach number and drag coefficient. */
    static final double[] MACH_G1 = {
            0.00, 0.05, 0.10, 0.15, 0.20, 0.25, 0.30, 0.35, 0.40, 0.45, 0.50, 0.55, 0.60, 0.70,
            0.725, 0.75, 0.775, 0.80, 0.825, 0.85, 0.875, 0.90, 0.925, 0.95, 0.975, 1.00, 1.025,
            1.05, 1.075, 1.10, 1.125, 1.15, 1.20, 1.25, 1.30, 1.35, 1.40, 1.45, 1.50, 1.55, 1.60,
            1.65, 1.70, 1.75, 1.80, 1.85, 1.90, 1.95, 2.00, 2.05, 2.10, 2.15, 2.20, 2.25, 2.30,
            2.35, 2.40, 2.45, 2.50, 2.60, 2.70, 2.80, 2.90, 3.00, 3.10, 3.20, 3.30, 3.40, 3.50,
            3.60, 3.70, 3.80, 3.90, 4.00, 4.20, 4.40, 4.60, 4.80, 5.00};
    /**
     * Paired index by index with MACH_G1, which must stay increasing and of the same length for
     * cdG1's interpolation to hold.
     */
    static final double[] CD_G1 = {
            0.2629, 0.2558, 0.2487, 0.2413, 0.2344, 0.2278, 0.2214, 0.2155, 0.2104, 0.2061, 0.2032,
            0.2020, 0.2034, 0.2165, 0.2230, 0.2313, 0.2417, 0.2546, 0.2706, 0.2901, 0.3136, 0.3415,
            0.3734, 0.4084, 0.4448, 0.4805, 0.5136, 0.5427, 0.5677, 0.5883, 0.6053, 0.6191, 0.6393,
            0.6518, 0.6589, 0.6621, 0.6625, 0.6607, 0.6573, 0.6528, 0.6474, 0.6413, 0.6347, 0.6280,
            0.6210, 0.6141, 0.6072, 0.6003, 0.5934, 0.5867, 0.5804, 0.5743, 0.5685, 0.5630, 0.5577,
            0.5527, 0.5481, 0.5438, 0.5397, 0.5325, 0.5264, 0.5211, 0.5168, 0.5133, 0.5105, 0.5084,
            0.5067, 0.5054, 0.5040, 0.5030, 0.5022, 0.5016, 0.5010, 0.5006, 0.4998, 0.4995, 0.4992,
            0.4990, 0.4988};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balistica);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // "vel" is in the unit the main screen shows, so the same setting decides the units here
        unita = prefs.getString("unita_misura", "0");
        boolean metrico = unita.equals("0");

        Intent in = getIntent();
        // boxed Double extras read fine with getDoubleExtra
        velocita = in.getDoubleExtra("vel", 0);
        double pesoPellet = in.getDoubleExtra("peso", 0);
        String uni = in.getStringExtra("uni");
        ogiva = in.getStringExtra("desc");
        if (ogiva == null) ogiva = "";
        arma = in.getStringExtra("arma");
        if (arma == null) arma = "";
        // Defaults when the extra is missing: 4.5 mm caliber and 15 °C.
        double diametro = in.getDoubleExtra("dia", 4.5);
        double temperaturaC = in.getDoubleExtra("temp", 15);

        actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar).setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setTitle(arma + " - " + ogiva);

        // pellet weight: as entered in "g" or "gr", shown in g (metric) or grains
        boolean grani = "gr".equals(uni);
        // Example: 8.44 gr in a metric session gives 8.44 × 0.06479891 ≈ 0.547 g; a weight entered
        // in g and shown in an imperial session is divided by the same factor.
        if (metrico) peso = grani ? pesoPellet * GRANO : pesoPellet;
        else peso = grani ? pesoPellet : pesoPellet / GRANO;

        editVel = findViewById(R.id.scr_edit_vel);
        editPeso = findViewById(R.id.scr_edit_peso);
        editCal = findViewById(R.id.scr_edit_cal);
        editCb = findViewById(R.id.scr_edit_cb);
        editZero = findViewById(R.id.scr_edit_zero);
        editAlt = findViewById(R.id.scr_edit_alt);
        editTemp = findViewById(R.id.scr_edit_temp);
        editOptMoa = findViewById(R.id.scr_edit_optmoa);
        editOttica = findViewById(R.id.scr_edit_ottica);
        editVento = findViewById(R.id.scr_edit_vento);
        editPasso = findViewById(R.id.scr_edit_passo);
        editRighe = findViewById(R.id.scr_edit_righe);
        tabellaButton = findViewById(R.id.scr_b_tabella);
        graficoButton = findViewById(R.id.scr_b_grafico);

        ((TextView) findViewById(R.id.scr_uni_vel)).setText(metrico ? "m/s" : "fps");
        ((TextView) findViewById(R.id.scr_uni_peso)).setText(metrico ? "g" : "gr");
        ((TextView) findViewById(R.id.scr_uni_cal)).setText(metrico ? "mm" : "in");
        ((TextView) findViewById(R.id.scr_uni_zero)).setText(metrico ? "m" : "yd");
        ((TextView) findViewById(R.id.scr_uni_alt)).setText(metrico ? "m" : "ft");
        ((TextView) findViewById(R.id.scr_uni_temp)).setText(metrico ? "C°" : "F°");
        ((TextView) findViewById(R.id.scr_uni_ottica)).setText(metrico ? "cm" : "in");
        ((TextView) findViewById(R.id.scr_uni_vento)).setText(metrico ? "m/s" : "mph");
        ((TextView) findViewById(R.id.scr_uni_passo)).setText(metrico ? "m" : "yd");

        // The fields keep their text across recreation by themselves, so they are filled only once
        if (savedInstanceState == null) {
            editVel.setText(decimale("%.1f", velocita));
            editPeso.setText(decimale("%.3f", peso));
            // The caliber arrives in mm, and imperial shows it in inches (4.5 mm gives 0.177 in);
            // traiettoria never uses it, so it only travels on to the table.
            editCal.setText(decimale("%.3f", metrico ? diametro : diametro / 25.4));
            // °C to °F: 15 °C becomes 59.0.
            editTemp.setText(decimale("%.1f", metrico ? temperaturaC : temperaturaC * 9 / 5 + 32));
            // Fields the session does not supply start from fixed defaults; the sight height
            // default is 5 cm or 2 in according to the units.
            editCb.setText("0.020");
            editZero.setText("20");
            editAlt.setText("0");
            editOptMoa.setText("0.125");
            editOttica.setText(metrico ? "5" : "2");
            editVento.setText("0");
            editPasso.setText("5");
            editRighe.setText("20");
        }

        tabellaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The table or chart opens only when calcola has accepted every field, so the
                // result arrays always match the current fields.
                if (calcola()) openTable();
            }
        });
        graficoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (calcola()) openChart();
            }
        });
    }

    /** Formats with a point as decimal mark, so the text parses back with Double.parseDouble. */
    private String decimale(String formato, double valore) {
        return String.format(Locale.US, formato, valore);
    }

    private double leggi(EditText campo) {
        // A comma is turned into a point so that both decimal marks parse; an empty or non-numeric
        // field throws NumberFormatException, which calcola catches.
        return Double.parseDouble(campo.getText().toString().trim().replace(",", "."));
    }

    /** Reads the fields and computes the trajectory. Returns false (with a toast) on bad input. */
    public boolean calcola() {
        try {
            velocita = leggi(editVel);
            peso = leggi(editPeso);
            calibro = leggi(editCal);
            cb = leggi(editCb);
            zero = leggi(editZero);
            quota = leggi(editAlt);
            temperatura = leggi(editTemp);
            optMoa = leggi(editOptMoa);
            altezzaOttica = leggi(editOttica);
            vento = leggi(editVento);
            passo = leggi(editPasso);
            // The row count is parsed as a double and truncated, so "20.9" gives 20.
            righe = (int) leggi(editRighe);
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.scr_valori_errati, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Zero range, altitude, temperature, sight height and wind are not range-checked; a zero
        // range of 0 or less only skips the zeroing in traiettoria.
        if (velocita <= 0 || peso <= 0 || cb <= 0 || optMoa <= 0 || passo <= 0 || righe < 1) {
            Toast.makeText(this, R.string.scr_valori_errati, Toast.LENGTH_SHORT).show();
            return false;
        }
        // TablesActivity holds at most 2000 rows
        if (righe > 2000) righe = 2000;
        traiettoria();
        return true;
    }

    /** Drag coefficient of the G1 standard projectile at the given Mach number. */
    static double cdG1(double mach) {
        // Below the first tabled Mach the first coefficient is used; in between the value is
        // interpolated linearly. Example: Mach 0.735 lies between 0.725 and 0.75, so f = 0.4 and
        // Cd = 0.2230 + 0.4 × 0.0083 ≈ 0.2263.
        if (mach <= MACH_G1[0]) return CD_G1[0];
        for (int i = 1; i < MACH_G1.length; i++) {
            if (mach <= MACH_G1[i]) {
                double f = (mach - MACH_G1[i - 1]) / (MACH_G1[i] - MACH_G1[i - 1]);
                return CD_G1[i - 1] + f * (CD_G1[i] - CD_G1[i - 1]);
            }
        }
        // Beyond Mach 5 the last coefficient holds constant.
        return CD_G1[CD_G1.length - 1];
    }

    /**
     * Integrates the flight from the muzzle with the bore tilted by angolo (rad) and stores, at
     * each distance of distanze (m, increasing), the state: x, y, z, |v|, t. Returns how many
     * distances were reached (the flight stops when the pellet almost stops or after 100 s).
     */
    static int vola(double v0, double angolo, double k, double suono, double ventoMs,
                    double[] distanze, double[][] stato) {
        // Axes are x downrange, y up and z sideways; the bore is tilted in the vertical plane
        // only, so vz starts at 0.
        double x = 0, y = 0, z = 0, t = 0;
        double vx = v0 * Math.cos(angolo), vy = v0 * Math.sin(angolo), vz = 0;
        int n = 0;
        // Distances at or before the muzzle get the muzzle state without integrating; distanze[0]
        // = 0 from traiettoria always lands here, so at least one point is returned.
        while (n < distanze.length && distanze[n] <= 0) {
            stato[n][0] = 0; stato[n][1] = 0; stato[n][2] = 0; stato[n][3] = v0; stato[n][4] = 0;
            n++;
        }
        // Runs until every distance is filled or 100 s of flight time have passed.
        while (n < distanze.length && t < 100) {
            // velocità rispetto all'aria: il vento trasversale soffia lungo z
            double rx = vx, ry = vy, rz = vz - ventoMs;
            double vr = Math.sqrt(rx * rx + ry * ry + rz * rz);
            // ritardo times a velocity component gives that component's deceleration, k · Cd · |v|
            // · v_i, which is k · Cd · v² along the relative velocity.
            double ritardo = k * cdG1(vr / suono) * vr;
            // metodo del punto medio
            double mx = vx - 0.5 * DT * ritardo * rx;
            double my = vy - 0.5 * DT * (ritardo * ry + G);
            double mz = vz - 0.5 * DT * ritardo * rz;
            double mrz = mz - ventoMs;
            double mvr = Math.sqrt(mx * mx + my * my + mrz * mrz);
            double mritardo = k * cdG1(mvr / suono) * mvr;
            double nx = x + DT * mx, ny = y + DT * my, nz = z + DT * mz;
            // For x and y the relative velocity equals the ground one because the wind has only a
            // z part; for z the relative mrz is used.
            double nvx = vx - DT * mritardo * mx;
            double nvy = vy - DT * (mritardo * my + G);
            double nvz = vz - DT * mritardo * mrz;
            // the distances crossed in this step are interpolated between the two states
            while (n < distanze.length && nx >= distanze[n]) {
                // f is the fraction of the step at which x reaches the distance: x = 19.98, nx =
                // 20.005 and a distance of 20 give f = 0.8, and y, z, speed and time use the same
                // f.
                double f = (distanze[n] - x) / (nx - x);
                double px = vx + f * (nvx - vx), py = vy + f * (nvy - vy), pz = vz + f * (nvz - vz);
                stato[n][0] = distanze[n];
                stato[n][1] = y + f * (ny - y);
                stato[n][2] = z + f * (nz - z);
                stato[n][3] = Math.sqrt(px * px + py * py + pz * pz);
                stato[n][4] = t + f * DT;
                n++;
            }
            x = nx; y = ny; z = nz; vx = nvx; vy = nvy; vz = nvz;
            t += DT;
            // The flight also ends when the horizontal speed falls below 1 m/s, where the pellet
            // hardly advances.
            if (vx < 1) break;
        }
        // Entries of stato past the returned count are left untouched.
        return n;
    }

    /** Computes the result arrays from the inputs, in the session's units. */
    public void traiettoria() {
        boolean metrico = unita.equals("0");
        // tutto in unità SI
        double v0 = metrico ? velocita : velocita / FPS;
        double massaKg = (metrico ? peso : peso * GRANO) / 1000;
        double zeroM = metrico ? zero : zero * YARD;
        double quotaM = metrico ? quota : quota * FOOT;
        double tempC = metrico ? temperatura : (temperatura - 32) * 5 / 9;
        double otticaM = metrico ? altezzaOttica / 100 : altezzaOttica * INCH;
        double ventoMs = metrico ? vento : vento * MPH;
        double passoM = metrico ? passo : passo * YARD;

        // standard atmosphere pressure at the altitude, density from the temperature
        double tempK = tempC + 273.15;
        double pressione = 101325 * Math.pow(1 - 2.25577e-5 * quotaM, 5.25588);
        // Density follows the ideal gas law: at 0 m and 15 °C the pressure is 101325 Pa, tempK is
        // 288.15 and rho ≈ 1.225 kg/m³.
        double rho = pressione / (287.05 * tempK);
        // At 288.15 K this gives about 340.3 m/s. For the next statement, a cb of 0.020 gives a BC
        // of 0.020 × 703.07 ≈ 14.06 kg/m², and with rho 1.225 the result is k ≈ 0.0342 per m.
        double suono = Math.sqrt(1.4 * 287.05 * tempK);
        // deceleration = k * Cd * v^2, k = rho * pi / (8 * BC[kg/m²])
        double k = rho * Math.PI / (8 * cb * LB_IN2);

        // bore angle that brings the trajectory to the line of sight at the zero range
        double angolo = 0;
        // A zero range of 0 or less leaves the bore level, with the angle at 0.
        if (zeroM > 0) {
            double[] distanzaZero = {zeroM};
            double[][] statoZero = new double[1][5];
            for (int i = 0; i < 20; i++) {
                // The zeroing flights use no wind; if the pellet never reaches the zero range, the
                // loop stops and keeps the last angle.
                if (vola(v0, angolo, k, suono, 0, distanzaZero, statoZero) < 1) break;
                // The error is how far below the sight line the pellet arrives (positive means
                // low), and atan(error / zero) tilts the bore by that angle. Example: a 20 m zero,
                // a 5 cm sight and a first flight about 3 cm low give an error ≈ 0.08 m and an
                // angle ≈ 0.004 rad.
                double errore = otticaM - statoZero[0][1];
                angolo += Math.atan(errore / zeroM);
                // There are at most 20 passes; the loop also ends once the miss is under 1e-6 m.
                if (Math.abs(errore) < 1e-6) break;
            }
        }

        double[] distanze = new double[righe + 1];
        // Row i sits at i × step, so index 0 is the muzzle: 20 rows of 5 m give 21 distances from
        // 0 to 100 m.
        for (int i = 0; i <= righe; i++) distanze[i] = i * passoM;
        double[][] stato = new double[righe + 1][5];
        // punti is below righe + 1 when the flight ends early, and the result arrays keep only the
        // points reached.
        punti = vola(v0, angolo, k, suono, ventoMs, distanze, stato);

        range = new double[punti];
        speed = new double[punti];
        energy = new double[punti];
        drop = new double[punti];
        path = new double[punti];
        moa = new double[punti];
        mil = new double[punti];
        clkMoa = new double[punti];
        dev = new double[punti];
        devMoa = new double[punti];
        devMil = new double[punti];
        clkDev = new double[punti];
        tempo = new double[punti];
        double lunghezza = metrico ? 100 : 1 / INCH;   // m -> cm o in
        for (int i = 0; i < punti; i++) {
            double x = stato[i][0];
            // Drop measures y from the bore line, which rises by x · tan(angle); path measures it
            // from the sight line at the constant height otticaM.
            double cadutaM = stato[i][1] - x * Math.tan(angolo);
            double percorsoM = stato[i][1] - otticaM;
            double derivaM = stato[i][2];
            double v = stato[i][3];
            double joule = 0.5 * massaKg * v * v;
            range[i] = metrico ? x : x / YARD;
            speed[i] = metrico ? v : v * FPS;
            energy[i] = metrico ? joule : joule * FT_LB;
            drop[i] = cadutaM * lunghezza;
            path[i] = percorsoM * lunghezza;
            dev[i] = derivaM * lunghezza;
            tempo[i] = stato[i][4];
            // At the muzzle x is 0, so the angle and click cells stay 0 instead of dividing by
            // zero.
            if (x > 0) {
                moa[i] = percorsoM / x / MOA_RAD;
                mil[i] = percorsoM / x / MIL_RAD;
                devMoa[i] = derivaM / x / MOA_RAD;
                devMil[i] = derivaM / x / MIL_RAD;
                // Example: a path of −2 cm at 30 m is −6.67e-4 rad, about −2.29 MoA, and at 0.125
                // MoA per click that is +18.3 clicks; the sign flips so that a low impact gives
                // positive clicks.
                clkMoa[i] = -moa[i] / optMoa;
                clkDev[i] = -devMoa[i] / optMoa;
            }
        }
    }

    /** The table starts at the first step: at the muzzle the angles have no meaning. */
    private double[] righeTabella(double[] valori) {
        // punti is always at least 1 (the muzzle point), so the range from 1 to punti is valid;
        // with punti = 1 the table gets empty arrays.
        return Arrays.copyOfRange(valori, 1, Math.max(punti, 1));
    }

    public void openTable() {
        Intent tabella = new Intent(this, TablesActivity.class);
        // The key names carry unit suffixes, but the arrays hold values in the session's units,
        // with "unita" telling which.
        tabella.putExtra("range_fps", righeTabella(range));
        tabella.putExtra("speed_fps", righeTabella(speed));
        tabella.putExtra("energy_ft", righeTabella(energy));
        tabella.putExtra("drop_in", righeTabella(drop));
        tabella.putExtra("path_in", righeTabella(path));
        tabella.putExtra("moa", righeTabella(moa));
        tabella.putExtra("mil", righeTabella(mil));
        tabella.putExtra("dev_in", righeTabella(dev));
        tabella.putExtra("dev_moa", righeTabella(devMoa));
        tabella.putExtra("dev_mil", righeTabella(devMil));
        tabella.putExtra("clkmoa", righeTabella(clkMoa));
        tabella.putExtra("clkdev", righeTabella(clkDev));
        tabella.putExtra("tempo", righeTabella(tempo));
        // This row count matches the arrays, which have punti − 1 entries each.
        tabella.putExtra("len", Math.max(punti - 1, 0));
        tabella.putExtra("unita", unita);
        tabella.putExtra("arma", arma);
        tabella.putExtra("ogiva", ogiva);
        // The inputs go along unchanged, in the session's units.
        tabella.putExtra("optmoa", optMoa);
        tabella.putExtra("peso", peso);
        tabella.putExtra("cal", calibro);
        tabella.putExtra("zero", zero);
        tabella.putExtra("tempera", temperatura);
        tabella.putExtra("alt", quota);
        tabella.putExtra("cb", cb);
        tabella.putExtra("vel", velocita);
        startActivity(tabella);
    }

    public void openChart() {
        Intent grafico = new Intent(this, GraficActivity.class);
        // The chart gets the full arrays, muzzle included, so its len is punti rather than punti −
        // 1.
        grafico.putExtra("ordinata", path);
        grafico.putExtra("dist", range);
        grafico.putExtra("len", punti);
        grafico.putExtra("unita", unita);
        grafico.putExtra("ogiva", ogiva);
        grafico.putExtra("arma", arma);
        startActivity(grafico);
    }
}
