/*
 * Timer task whose every run asks the game canvas to regenerate hit points.
 */
import java.util.TimerTask;

public final class TickTask extends TimerTask {
	
    
    public GameCanvas canvas = null;

    public TickTask(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        canvas.regenerateHp();
    }
	
}
