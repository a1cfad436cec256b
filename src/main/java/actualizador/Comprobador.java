/*
 * Checks a web page for a newer version and, if one is offered, downloads the installer into the
 * working directory. main builds the frame on the event thread. The constructor reads the
 * installed version from Contexto, installs the HTTPS socket factory and runs the check
 * synchronously before the frame is shown. The check either exits at once, offers Instalar and Más
 * Tarde, or shows the errors. Instalar hands instalarVersion to an Instalador thread. The cerrar
 * flag is shared with Timer, which ends the JVM with status 1 after about three seconds if the
 * check never cleared it.
 */
package actualizador;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import sica.Contexto;

public class Comprobador extends javax.swing.JFrame {
    
    /**
     * Host used in both URLs; read once from the system property actualizador.servidor, falling
     * back to the built-in default when it is unset.
     */
    private String servidor = System.getProperty("actualizador.servidor", "actualizaciones.example");
    /**
     * The same name serves as the remote path segment and as the local file written in the current
     * working directory.
     */
    private String ficheroInstalacion = "instalasica_mini.exe";
    /**
     * Filled by comprobarNuevaVersion; it stays empty if no line of the page holds the version
     * marker.
     */
    private String versionUltima="";
    /**
     * Overwritten in the constructor by Contexto.getVersionAplic() or by DESCONOCIDA, so this
     * literal is only the initial value.
     */
    private String versionInstalada = "MINI100001";
    
    /**
     * Starts true, which tells Timer to end the program; the check clears it in every path except
     * a page that returns no lines at all.
     */
    private boolean cerrar=true;
    
    public Comprobador() {
        initComponents();
        this.setLocation(150, 150);
        // Result area, both install buttons and the progress bar start hidden, so only the message
        // and Cerrar show until the check decides what to offer.
        cResultados.setVisible(false);
        bInstalar.setVisible(false);
        bMasTarde.setVisible(false);
        barraProgreso.setVisible(false);
        //obtenemos versión de contexto
        try {
            versionInstalada=Contexto.getVersionAplic();
        } catch (Exception ex) {
            // Parsed versions always start with MINI, so DESCONOCIDA never matches one, and a
            // failed lookup leads to the install offer whenever the page has a version line.
            versionInstalada="DESCONOCIDA";
            ex.printStackTrace();
        }
        // Must run before comprobarNuevaVersion opens its HTTPS connection, because a default
        // socket factory applies only to connections created afterwards.
        certificacion();
        // Runs on the event thread inside the constructor, so the frame is not yet visible while
        // the request waits on its timeouts.
        comprobarNuevaVersion();
    }
    
    /**
     * Lays out a GridBagLayout grid: the message first across both columns, Más Tarde and Instalar
     * in row 1, the progress bar in row 2, the result area in row 3 and Cerrar anchored right in
     * row 4.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        pFondo = new javax.swing.JPanel();
        eInfo = new javax.swing.JLabel();
        cResultados = new javax.swing.JTextArea();
        bInstalar = new javax.swing.JButton();
        bMasTarde = new javax.swing.JButton();
        bCerrar = new javax.swing.JButton();
        barraProgreso = new javax.swing.JProgressBar();

        java.awt.GridBagConstraints gridBagConstraints;

        getContentPane().setLayout(new java.awt.GridBagLayout());

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("ACTUALIZACIÓN SICAMINI");
        setAlwaysOnTop(true);
        setBackground(java.awt.Color.cyan);
        setResizable(false);
        // There is no title bar, so the window closes only through the buttons or an exit call
        // from the check, the download or Timer.
        setUndecorated(true);
        pFondo.setLayout(new java.awt.GridBagLayout());

        pFondo.setBorder(new javax.swing.border.TitledBorder(null, "Actualización SICAMINI", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", java.awt.Font.ITALIC, 18)));
        eInfo.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 18));
        eInfo.setText("Comprobando si existen nuevas actualizaciones...");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.weightx = 0.9;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        pFondo.add(eInfo, gridBagConstraints);

        cResultados.setColumns(25);
        cResultados.setEditable(false);
        cResultados.setRows(5);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.9;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        pFondo.add(cResultados, gridBagConstraints);

        bInstalar.setText("Instalar Ahora");
        bInstalar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bInstalarActionPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 0.45;
        gridBagConstraints.insets = new java.awt.Insets(4, 4, 4, 4);
        pFondo.add(bInstalar, gridBagConstraints);

        bMasTarde.setText("Instalar Más Tarde");
        bMasTarde.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bMasTardeActionPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 0.45;
        gridBagConstraints.insets = new java.awt.Insets(4, 4, 4, 4);
        pFondo.add(bMasTarde, gridBagConstraints);

        bCerrar.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 18));
        bCerrar.setText("Cerrar");
        bCerrar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bCerrarActionPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        pFondo.add(bCerrar, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        pFondo.add(barraProgreso, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        getContentPane().add(pFondo, gridBagConstraints);

        pack();
    }//GEN-END:initComponents

    private void bInstalarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bInstalarActionPerformed
        // Disabled so that a second click cannot start a second download thread writing to the
        // same file.
        bInstalar.setEnabled(false);
        eInfo.setText("La operación puede durar varios minutos!");
        // The download runs on its own thread so that the event thread can still repaint the
        // message and the progress bar.
        new Instalador(this).start();
    }//GEN-LAST:event_bInstalarActionPerformed

    private void bMasTardeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bMasTardeActionPerformed
        // Declining ends the program with status 0 and downloads nothing.
        System.exit(0);
    }//GEN-LAST:event_bMasTardeActionPerformed

    private void bCerrarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bCerrarActionPerformed
        System.exit(0);
    }//GEN-LAST:event_bCerrarActionPerformed
    
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                Comprobador co=new Comprobador();
                // By the time Timer starts, the constructor has already run the check, so the
                // first timeout call (after about 3.1 s) sees the check's outcome in cerrar.
                new Timer(3000,co).start();
                co.setVisible(true);
            }
        });
    }
    
    
    /**
     * Comprobamos si hay una versión más reciente
     */
    private void comprobarNuevaVersion(){
        try{
            // The page is read line by line as plain text. The marker searched below is written
            // with the HTML entity for the accented o, as it appears in the page source.
            URL url=new URL("https://"+servidor+"/gan/sica.htm");        
            URLConnection connection=url.openConnection();
            // Caching is off so that a stale copy cannot hide a new version. The connect and each
            // read give up after 5000 ms.
            connection.setUseCaches(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String linea=in.readLine();
            while(linea!=null){
                // A line counts only if the marker is followed later by the text " de ", which
                // marks where the version ends.
                if (linea.indexOf("Versi&oacute;n MINI")>=0 && linea.indexOf(" de ",linea.indexOf("Versi&oacute;n MINI"))>=0){
                    // The start index backs up 4 characters from the end of the marker, so the
                    // result keeps the MINI prefix. For example, a line containing "Versi&oacute;n
                    // MINI100002 de ..." yields MINI100002, the same form as versionInstalada.
                    versionUltima=linea.substring(linea.indexOf("Versi&oacute;n MINI")+"Versi&oacute;n MINI".length()-4,linea.indexOf(" de ",linea.indexOf("Versi&oacute;n MINI")));
                    // Any difference counts as newer, not only a higher number. The first marker
                    // line decides and stops the loop.
                    if (!versionUltima.equals(versionInstalada)){      
                        this.eInfo.setText("Existe una versión más actual a disposición del usuario. ¿ Desea instalarla ?");
                        this.bInstalar.setVisible(true);
                        this.bMasTarde.setVisible(true);
                        this.bCerrar.setVisible(false);
                        setCerrar(false);
                        break;
                    }else{
                        // When the versions match, the program ends at once with status 0 and the
                        // window is never shown.
                        System.exit(0);
                    }
                }
                linea=in.readLine();
                // A line read without a decision clears cerrar, so Timer will not end the program.
                setCerrar(false);
            }                                
            in.close();
        }catch(java.net.UnknownHostException eu){
            setCerrar(false);
            this.eInfo.setText("Imposible conectar con servidor");
            this.bInstalar.setVisible(false);
            this.bMasTarde.setVisible(false);
            this.bCerrar.setVisible(true);            
            eu.printStackTrace();
            System.exit(0);
        }catch(Exception e){
            setCerrar(false);
            this.cResultados.setVisible(true);
            this.cResultados.setText("Se han producido errores: \n" + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Runs on the Instalador thread started by Instalar. It streams the installer into a file of
     * the same name in the working directory, then ends the program with status 0.
     */
    public void instalarVersion(){
        try{
            URL url=new URL("https://"+servidor+"/gan/bin/"+ficheroInstalacion);
            //abrir la conexión de red
            URLConnection urlCon=url.openConnection();
           
            //averiguar el tamaño del archivo
            barraProgreso.setMaximum(urlCon.getContentLength());
            // The bar's maximum is the Content-Length the server reports; getContentLength returns
            // -1 when that header is absent.
            barraProgreso.setVisible(true);
            
            // solicitar el input stream de la conexión
            InputStream is = urlCon.getInputStream();
            // abrir un archivo para su posterior salvado
            FileOutputStream fos = new FileOutputStream(ficheroInstalacion);
            //array de bytes para contener los bytes leidos de la red
            byte [] array = new byte[1000];
            // Reads blocks of up to 1000 bytes. read returns -1 at the end of the stream, which
            // ends the loop below.
            int leido = is.read(array);
            
            while (leido > 0) {
                // Progress grows by the bytes each read returned. For example, a 2500-byte file
                // read in full blocks shows 1000, then 2000, then 2500.
                barraProgreso.setValue(barraProgreso.getValue()+leido);
                fos.write(array,0,leido);
                leido=is.read(array);
            }
            // cerrar ficheros y conexion de red
            is.close();
            fos.close();
            System.exit(0);
        }catch(java.net.UnknownHostException eu){
            // Unlike the check, a failed download keeps the program open, so the user sees the
            // message and can press Cerrar.
            this.eInfo.setText("Imposible conectar con servidor");
            this.bInstalar.setVisible(false);
            this.bMasTarde.setVisible(false);
            this.bCerrar.setVisible(true);            
        }catch(Exception e){
            this.eInfo.setText("Imposible conectar con servidor");
            this.cResultados.setVisible(true);
            this.cResultados.setText("Se han producido errores: \n" + e.getMessage());
            e.printStackTrace();
            this.bInstalar.setVisible(false);
            this.bMasTarde.setVisible(false);
            this.bCerrar.setVisible(true);            
        }        
    }
    
    /**
     * Timer polls this from its own thread on every tick once the delay has passed.
     */
    public boolean isCerrar() {
        return cerrar;
    }
    
    public void setCerrar(boolean cerrar) {
        this.cerrar = cerrar;
    }
    
    /**
     * A failure here is only printed, and the JVM keeps whatever default socket factory it already
     * had.
     */
    private void certificacion(){
        // Contexto SSL con los gestores de confianza y el verificador de nombres por defecto
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }    
    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton bCerrar;
    private javax.swing.JButton bInstalar;
    private javax.swing.JButton bMasTarde;
    private javax.swing.JProgressBar barraProgreso;
    private javax.swing.JTextArea cResultados;
    private javax.swing.JLabel eInfo;
    private javax.swing.JPanel pFondo;
    // End of variables declaration//GEN-END:variables
    
}
