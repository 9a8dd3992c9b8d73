// Stand-in for Minecraft 26.x (common side): time, weather and difficulty shared by a server's levels.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;

public class LevelData {
    private long gameTime, dayTime;
    private boolean raining, thundering;
    private int clearWeatherTime, rainTime, thunderTime;
    private Difficulty difficulty = Difficulty.NORMAL;

    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public void setGameTime(long t) { gameTime = t; }
    public void setDayTime(long t) { dayTime = t; }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }
    public void setRaining(boolean b) { raining = b; }
    public void setThundering(boolean b) { thundering = b; }
    public int getClearWeatherTime() { return clearWeatherTime; }
    public int getRainTime() { return rainTime; }
    public void setClearWeatherTime(int t) { clearWeatherTime = t; }
    public void setRainTime(int t) { rainTime = t; }
    public void setThunderTime(int t) { thunderTime = t; }
    public Difficulty getDifficulty() { return difficulty; }

    /** One tick of time; timed weather ends (clears) when its time runs out. */
    public void tick() {
        gameTime++;
        dayTime++;
        if (clearWeatherTime > 0) clearWeatherTime--;
        if (rainTime > 0 && --rainTime == 0) raining = false;
        if (thunderTime > 0 && --thunderTime == 0) thundering = false;
    }
}
