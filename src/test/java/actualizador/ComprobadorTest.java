/*
 * Tests the updater's check and install flows against a local HTTPS file server launched from
 * ServidorActualizaciones.java. The class setup writes the installed version and a self-signed
 * key, starts the server on a free port, and installs a security manager that turns every real
 * System.exit into a recorded status. Before each test the page and installer are rewritten. Tests
 * build the window on the Swing thread, read its private components by reflection, and take exit
 * statuses from the shared queue.
 */
package actualizador;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Los trabajos del actualizador contra el sustituto del servidor (stubs/).
 * Corren en target/ (ver pom.xml); cada System.exit queda atrapado y su estado anotado.
 */
public class ComprobadorTest {
    
    private static final Path PAGINA = Path.of("servidor/gan/sica.htm");
    private static final Path INSTALADOR = Path.of("servidor/gan/bin/instalasica_mini.exe");
    private static final Path DESCARGA = Path.of("instalasica_mini.exe");
    /**
     * 300000 bytes that the server returns as the installer; the download test compares them byte
     * for byte.
     */
    private static final byte[] DATOS = new byte[300000];
    /**
     * Exit statuses caught by the security manager, in the order they happen; shared by all tests
     * through static state.
     */
    private static final BlockingQueue<Integer> salidas = new LinkedBlockingQueue<>();
    private static Process servidor;
    private static int puerto;
    
    /** Lo que lanza System.exit en las pruebas: detiene el hilo como lo haría la salida */
    private static class Salida extends Error {}
    
    @BeforeClass
    public static void arrancarServidor() throws Exception {
        // A fixed seed fills DATOS with the same bytes on every run.
        new Random(1).nextBytes(DATOS);
        String bin = System.getProperty("java.home") + "/bin/";
        Files.deleteIfExists(Path.of("clave.p12"));
        // keytool must exit with 0. The same PKCS12 file later serves as both the server's key
        // store and the client's trust store, so the self-signed certificate for localhost is
        // accepted.
        assertEquals(0, new ProcessBuilder(bin + "keytool", "-genkeypair", "-keystore", "clave.p12", "-storetype", "PKCS12",
                "-storepass", "secreto", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost").start().waitFor());
        Files.createDirectories(INSTALADOR.getParent());
        // Installed version MINI100001. The page written in prepararServidor announces MINI100002,
        // so by default there is a newer version.
        Files.writeString(Path.of("sica.properties"), "versionAplic=MINI100001\n");
        // Binding port 0 and closing the socket yields a free port for the server to reuse.
        try (ServerSocket libre = new ServerSocket(0)) {
            puerto = libre.getLocalPort();
        }
        // The server serves the folder servidor relative to the working directory, so PAGINA is
        // reachable as /gan/sica.htm.
        servidor = new ProcessBuilder(bin + "java", "-Djavax.net.ssl.keyStore=clave.p12", "-Djavax.net.ssl.keyStorePassword=secreto",
                "../stubs/ServidorActualizaciones.java", "servidor", "" + puerto).start();
        // Waits until the server accepts a connection: 200 failed attempts 100 ms apart, about 20
        // seconds, before failing.
        for (int intento = 0; ; intento++) {
            try (Socket s = new Socket("localhost", puerto)) {
                break;
            } catch (IOException e) {
                assertTrue("el servidor no arranca", intento < 200);
                Thread.sleep(100);
            }
        }
        System.setProperty("javax.net.ssl.trustStore", "clave.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "secreto");
        // An empty checkPermission allows everything. Only checkExit acts.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission p) {
            }
            @Override
            public void checkExit(int estado) {
                // setDefaultCloseOperation(EXIT_ON_CLOSE) también pregunta: solo cuenta la salida de verdad
                if (StackWalker.getInstance().walk(s -> s.anyMatch(f -> f.getClassName().equals("java.lang.Runtime")))) {
                    salidas.add(estado);
                    // Throwing stops the calling thread as a real exit would. enSwing swallows it
                    // on the Swing thread.
                    throw new Salida();
                }
            }
        });
    }
    
    @AfterClass
    public static void pararServidor() {
        System.setSecurityManager(null);
        servidor.destroy();
    }
    
    @Before
    public void prepararServidor() throws Exception {
        // Clearing stops a status left by an earlier test from being read by this one.
        salidas.clear();
        System.setProperty("actualizador.servidor", "localhost:" + puerto);
        Files.writeString(PAGINA, "<p>Versi&oacute;n MINI100002 de 01/12/2026</p>\n");
        Files.write(INSTALADOR, DATOS);
    }
    
    @Test
    public void sinServidorTerminaConEstado0() throws Exception {
        System.clearProperty("actualizador.servidor");
        Comprobador.main(null);
        assertEquals(Integer.valueOf(0), salida());
    }
    
    @Test
    public void versionNuevaOfreceInstalar() throws Exception {
        Comprobador co = comprobador();
        assertEquals("Existe una versión más actual a disposición del usuario. ¿ Desea instalarla ?", ((JLabel) campo(co, "eInfo")).getText());
        assertTrue(campo(co, "bInstalar").isVisible());
        assertTrue(campo(co, "bMasTarde").isVisible());
        assertFalse(campo(co, "bCerrar").isVisible());
        new Timer(0, co).timeout(); // con respuesta el Timer la deja abierta
    }
    
    @Test
    public void mismaVersionTerminaConEstado0() throws Exception {
        Files.writeString(PAGINA, "<p>Versi&oacute;n MINI100001 de 01/12/2026</p>\n");
        assertNull(comprobador());
        // Creating the window on the Swing thread already reached the exit, so no waiting is
        // needed. comprobador returned null because the throw skipped the assignment.
        assertEquals(Integer.valueOf(0), salidas.poll());
    }
    
    @Test
    public void paginaAusenteMuestraErrores() throws Exception {
        Files.delete(PAGINA);
        JTextArea resultados = (JTextArea) campo(comprobador(), "cResultados");
        assertTrue(resultados.isVisible());
        assertTrue(resultados.getText(), resultados.getText().matches("(?s)Se han producido errores: \n.*/gan/sica.htm"));
    }
    
    @Test(timeout = 15000)
    public void servidorSinResponderMuestraErrores() throws Exception {
        // This socket is never accepted or answered, so the client's read times out. That gives
        // the message expected below.
        try (ServerSocket mudo = new ServerSocket(0)) {
            System.setProperty("actualizador.servidor", "localhost:" + mudo.getLocalPort());
            JTextArea resultados = (JTextArea) campo(comprobador(), "cResultados");
            assertTrue(resultados.isVisible());
            assertEquals("Se han producido errores: \nRead timed out", resultados.getText());
        }
    }
    
    @Test
    public void instalarAhoraDescargaElInstalador() throws Exception {
        Comprobador co = comprobador();
        Files.deleteIfExists(DESCARGA);
        // salida waits up to 10 seconds for the status instead of reading at once.
        enSwing(((JButton) campo(co, "bInstalar"))::doClick);
        assertEquals(Integer.valueOf(0), salida());
        assertEquals("La operación puede durar varios minutos!", ((JLabel) campo(co, "eInfo")).getText());
        assertArrayEquals(DATOS, Files.readAllBytes(DESCARGA));
        // The progress bar's maximum equals the byte count, 300000.
        assertEquals(DATOS.length, ((JProgressBar) campo(co, "barraProgreso")).getMaximum());
    }
    
    @Test
    public void instaladorAusenteMuestraErrores() throws Exception {
        Comprobador co = comprobador();
        // Deleting after construction means the version check succeeds and only the download
        // fails. The server then answers 404.
        Files.delete(INSTALADOR);
        // Called directly on the test thread, not through the button.
        co.instalarVersion();
        assertEquals("Imposible conectar con servidor", ((JLabel) campo(co, "eInfo")).getText());
        assertTrue(((JTextArea) campo(co, "cResultados")).getText().startsWith("Se han producido errores: \n"));
        assertTrue(campo(co, "bCerrar").isVisible());
        assertFalse(campo(co, "bInstalar").isVisible());
    }
    
    @Test
    public void masTardeYCerrarTerminanConEstado0() throws Exception {
        Comprobador co = comprobador();
        enSwing(((JButton) campo(co, "bMasTarde"))::doClick);
        assertEquals(Integer.valueOf(0), salidas.poll());
        enSwing(((JButton) campo(co, "bCerrar"))::doClick);
        assertEquals(Integer.valueOf(0), salidas.poll());
    }
    
    @Test
    public void sinRespuestaElTimerTerminaConEstado1() throws Exception {
        // An empty page gives a 200 reply with no body. The test expects the exit status 1 to
        // arrive later.
        Files.writeString(PAGINA, "");
        Comprobador.main(null);
        assertEquals(Integer.valueOf(1), salida());
    }
    
    /** La ventana como la crea main, en el hilo de Swing; null si el programa terminó */
    private static Comprobador comprobador() throws Exception {
        // A one-element array lets the lambda hand the instance out of the Swing thread.
        Comprobador[] co = new Comprobador[1];
        enSwing(() -> co[0] = new Comprobador());
        return co[0];
    }
    
    private static void enSwing(Runnable accion) throws Exception {
        try {
            EventQueue.invokeAndWait(accion);
        } catch (InvocationTargetException e) {
            // Only the intercepted exit is swallowed. Any other failure on the Swing thread is
            // rethrown to fail the test.
            if (!(e.getCause() instanceof Salida)) {
                throw e;
            }
        }
    }
    
    private static Integer salida() throws InterruptedException {
        return salidas.poll(10, TimeUnit.SECONDS);
    }
    
    private static JComponent campo(Comprobador co, String nombre) throws Exception {
        // Fields are looked up by their declared names. Renaming a component field in Comprobador
        // makes these lookups throw NoSuchFieldException.
        Field f = Comprobador.class.getDeclaredField(nombre);
        f.setAccessible(true);
        return (JComponent) f.get(co);
    }
}
