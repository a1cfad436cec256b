/*
 * A watchdog thread sleeps 100 ms per tick and adds that to an elapsed total. Once the total
 * passes the length, it asks the Comprobador whether to end the program with status 1.
 */
package actualizador;

public class Timer extends Thread{
    
    Comprobador co=null;
    protected int m_rate = 100;
    
    private int m_length;
    private int m_elapsed;
    
    public Timer(int length, Comprobador co) {
        this.co=co;
        m_length = length;
        m_elapsed = 0;
    }
    
    synchronized public void reset() {
        m_elapsed = 0;
    }
    
    @Override
    public void run() {
        
        while (true) {
            try {
                Thread.sleep( m_rate );
            } catch(InterruptedException ie) {
                // An interrupted sleep skips that tick's increment.
                continue;
            }
            synchronized(this) {
                m_elapsed += m_rate;
                // The test is strictly greater, so with a length of 3000 the first check comes at
                // 3100 ms. It repeats every tick while cerrar stays false.
                if (m_elapsed > m_length) {
                    timeout();
                }
            }
        }
    }
    
    public void timeout() {
        if (co == null || co.isCerrar()){
            System.exit(1);
        }
    }
}
