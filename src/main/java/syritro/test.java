package syritro;

import java.util.Calendar;
import java.util.Date;

public class test {

    private static volatile Thread blinker;
    

    public static void stop() {
        blinker = null; // Set blinker to null and return.
        System.out.println("Blinker is " + blinker);
    }

    public static void main(String args[]) {
        // Same shape as an application server reply; split gives "Welcome to ussd" and "0\n".
        String phone = "Welcome to ussd:0\n";
        String[] output = phone.split(":");
        // Drops the last two characters, "0\n", printing "Welcome to ussd:".
        System.out.print("String is: " + phone.substring(0, phone.length() - 2));
        System.out.print("\nThe first output: " + output[0]);
        System.out.print("\nThe second output: " + output[1]);

        //expiry logic
        
        Calendar today = Calendar.getInstance();
        // Used to print the epoch milliseconds five days from now.
        Calendar future = Calendar.getInstance();

        future.setTime(new Date());
        //add number of days (to change that just change the value)
        future.add(Calendar.DAY_OF_MONTH, 5);

        //get the time in milliseconds
        System.out.println(future.getTime().getTime());

        long millsecond = 467938367738L;
        if (today.getTime().getTime() > millsecond) {
         System.out.println("\nYESSSS");
         }
        
    }

}
