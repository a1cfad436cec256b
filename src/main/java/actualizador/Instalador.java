/*
 * Runs Comprobador.instalarVersion on a separate thread, keeping the download off the Swing event
 * thread.
 */
package actualizador;

public class Instalador extends Thread{
    
    Comprobador co;
  
    public Instalador(Comprobador co){
        super();
        this.co=co;
    }
    
    @Override
    public void run(){
        co.instalarVersion();
    }
}
