/* Stand-in for the host game, not the game itself: the world clock, month and day zero-based. */
package zombie;

public class GameTime {
    public static GameTime instance;
    private final int year, month, day, hour, minutes;
    private final double worldAgeHours;

    public GameTime(int year, int month, int day, int hour, int minutes, double worldAgeHours) {
        this.year = year; this.month = month; this.day = day;
        this.hour = hour; this.minutes = minutes; this.worldAgeHours = worldAgeHours;
    }

    public int getYear() { return year; }
    public int getMonth() { return month; }
    public int getDay() { return day; }
    public int getHour() { return hour; }
    public int getMinutes() { return minutes; }
    public double getWorldAgeHours() { return worldAgeHours; }
}
