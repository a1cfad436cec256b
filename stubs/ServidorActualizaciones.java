// Sustituto del servidor de actualizaciones, para probar el actualizador en esta máquina:
// un servidor HTTPS de ficheros estáticos en localhost. No es el servidor real.
// Uso: java -Djavax.net.ssl.keyStore=<almacén PKCS12> -Djavax.net.ssl.keyStorePassword=<clave>
//           stubs/ServidorActualizaciones.java <carpeta> <puerto>
// Sirve <carpeta>/gan/sica.htm en /gan/sica.htm, etc.; 404 si el fichero no existe.

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.net.ssl.SSLContext;

public class ServidorActualizaciones {

    public static void main(String[] args) throws Exception {
        Path carpeta = Path.of(args[0]).toAbsolutePath().normalize();
        HttpsServer servidor = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        servidor.createContext("/", peticion -> {
            Path fichero = carpeta.resolve(peticion.getRequestURI().getPath().substring(1)).normalize();
            if (fichero.startsWith(carpeta) && Files.isRegularFile(fichero)) {
                byte[] datos = Files.readAllBytes(fichero);
                // con longitud 0 el servidor enviaría por trozos, sin Content-Length
                peticion.sendResponseHeaders(200, datos.length > 0 ? datos.length : -1);
                peticion.getResponseBody().write(datos);
            } else {
                peticion.sendResponseHeaders(404, -1);
            }
            peticion.close();
        });
        servidor.start();
        System.out.println("Servidor de actualizaciones en https://localhost:" + args[1] + "/ sirviendo " + carpeta);
    }
}
