package sica;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Contexto {
    
    private static final String FICHERO = "sica.properties";
    
    /**
     * Versión instalada, leída del fichero de propiedades de la carpeta de
     * instalación (el directorio de trabajo)
     */
    public static String getVersionAplic() throws IOException {
        Properties propiedades = new Properties();
        try (InputStream in = new FileInputStream(FICHERO)) {
            propiedades.load(in);
        }
        return propiedades.getProperty("versionAplic");
    }
}
