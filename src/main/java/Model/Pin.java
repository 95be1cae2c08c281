package Model;

/**
 * One row of App's pin table: the port number, its GPIO as a string (leading zero kept) and a name.
 */
public class Pin {
    private int pin;
    private String gpio;
    private String name;

    public Pin(int pin, String gpio, String name) {
        this.pin = pin;
        this.gpio = gpio;
        this.name = name;
    }

    public int getPin() {
        return pin;
    }

    public String getGPIO() {
        return gpio;
    }

    public String getName() {
        return name;
    }
}
