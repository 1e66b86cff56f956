/*
 * Declares the program entry point; its main method performs no work.
 */
package quarotro;

public class Main {
    
    
    public static void main(String[] args ) {
        


    }
        
    
}
