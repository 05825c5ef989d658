/*
 * Runs the game as a MIDlet whose constructor shows the canvas and starts its loop. When the
 * canvas needs typed input it opens one of three forms, which replaces it on the display.
 * commandAction reads the stored mode to pick which canvas field receives the entry on OK, then
 * makes the canvas current again in full-screen mode and reports OK or cancel. quit shuts the
 * canvas down and then ends the MIDlet.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that owns the game canvas and the text-entry forms; form results are written into canvas
 * fields and reported back through canvas.handleSelect.
 */
public class I_Fighters extends MIDlet implements CommandListener {

    public Display display = null;
    public GameCanvas canvas = null;

    /**
     * The loop starts before the platform calls startApp, and the lifecycle methods below are
     * empty, so pauseApp does not stop it.
     */
    public I_Fighters() {
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
        display.setCurrent(canvas);
        canvas.startGameLoop();
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
    
    /**
     * Set by showForm and showFormCreateRoom and read in commandAction to route OK input;
     * showFormRead leaves it as it was.
     */
    public int mode;
	public Form form;
	public TextField input;
	public ChoiceGroup choices;
	
	/**
	 * Receives the checkbox states for mode 62; showFormCreateRoom replaces it with the caller's
	 * array, so the caller sees the result.
	 */
	public boolean[] flags =  new boolean[1];
	
	public void showForm(String title, String text, int mode, String okLabel, String cancelLabel){
		
		this.mode = mode;
		
		display = Display.getDisplay(this);
		
		//Form
		form = new Form(title);
		
		int constraints = TextField.ANY;
		int maxSize = 200;
		// Modes 0, 1, 46 and 47, and any negative mode, cap input at 15 characters; modes 1 and 47
		// also mask it. Example: mode 47 gives a masked 15-character field.
		if(mode <=1 || mode == 46 || mode == 47){
			maxSize = 15;
		}
		if(mode == 1 || mode == 47){
			constraints = TextField.PASSWORD;
		}
		
		//Form's textbox
		input = new TextField("", text, maxSize, constraints);
		form.append(input);

		
		//Form's buttons
		form.addCommand(new Command(okLabel, Command.OK, 0));
        form.addCommand(new Command(cancelLabel, Command.CANCEL, 0));
        
        form.setCommandListener(this);
	        
	    display.setCurrent(form);
		
	}
	
	/**
	 * Read-only message form with only a cancel command, so closing it always calls
	 * canvas.handleSelect(false).
	 */
	public void showFormRead(String title, String text, String cancelLabel){
		
		display = Display.getDisplay(this);
		
		//Form
		form = new Form(title);
		
		//Form's text
		form.append(new StringItem("", text));

		//Form's buttons
		form.addCommand(new Command(cancelLabel, Command.CANCEL, 0));
        
        form.setCommandListener(this);
	        
	    display.setCurrent(form);
		
	}
	
	public void showFormCreateRoom(String title, String label, String checkboxLabel, boolean[] flags, int mode, String okLabel, String cancelLabel){
		this.flags = flags;
		this.mode = mode;
		
		display = Display.getDisplay(this);
		
		//Form
		form = new Form(title);
		
		//Form's textbox
		input = new TextField(label, "", 15, TextField.ANY);
		form.append(input);
		
		//Checkbox group (not appended to the form)
		choices = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
		choices.append(checkboxLabel, null);

		
		//Form's buttons
		form.addCommand(new Command(okLabel, Command.OK, 0));
        form.addCommand(new Command(cancelLabel, Command.CANCEL, 0));
        
        form.setCommandListener(this);
	        
	    display.setCurrent(form);
		
	}
	
	public void commandAction(Command c, Displayable d) {
		
		// Modes 14, 34, 35, 60, 61 and 62 reject an empty entry: proceed becomes false, the form
		// stays on screen and handleSelect is not called. Modes 0, 1, 46, 47, 49 and the default
		// accept an empty string.
		if (c.getCommandType() == Command.OK) {
			
			boolean proceed = true;
			
            switch (mode) {
				case 0:
					canvas.loginName = input.getString();
					break;
				case 1:
					canvas.password = input.getString();
					// One asterisk per character, so a password "abc" is shown as "***".
					StringBuffer passwordMask = new StringBuffer(canvas.password.length());
					for (int i = 0; i < canvas.password.length(); i++){
						passwordMask.append("*");
					}
					canvas.maskedPassword =  passwordMask.toString();
					break;
				case 14:
					if(!input.getString().equals("")){
						canvas.formText = input.getString();
					} else {
						proceed = false;
					};
					break;
					
				case 34:
					if(!input.getString().equals("")){
						canvas.formText = input.getString();
						// formText is set before buildPacket, which receives only the number.
						canvas.buildPacket(101);
					} else {
						proceed = false;
					};
					break;
				
				case 35:
					if(!input.getString().equals("")){
						canvas.formText = input.getString();
						canvas.buildPacket(102);
					} else {
						proceed = false;
					};
					break;
				
				case 60:
					if(!input.getString().equals("")){
						canvas.formText = input.getString();
					} else {
						proceed = false;
					};
					break;
				case 61:
					if(!input.getString().equals("")){
						canvas.formText = input.getString();
					} else {
						proceed = false;
					};
					break;
				case 62:
					if(!input.getString().equals("")){
						canvas.formText = input.getString();
						choices.getSelectedFlags(flags);
					} else {
						proceed = false;
					};
					break;
				
				case 46:
					canvas.alias = input.getString();
					break;
					
				case 47:
					canvas.battlePassword = input.getString();
					StringBuffer battlePasswordMask = new StringBuffer(canvas.battlePassword.length());
					for (int i = 0; i < canvas.battlePassword.length(); i++){
						battlePasswordMask.append("*");
					}
					canvas.maskedBattlePassword =  battlePasswordMask.toString();
					break;
					
				case 49:
					canvas.extraText = input.getString();
					break;
					
				default:
					canvas.formText = input.getString();
					break;
            }
			// The canvas becomes current again before handleSelect runs, so the handler acts with
			// the canvas on screen.
			if(proceed){
				display = Display.getDisplay(this);
				canvas.setFullScreenMode(true);
				display.setCurrent(canvas);
				
				canvas.handleSelect(true);
			}
			
		} 
		// Cancel writes nothing into the canvas fields.
		if (c.getCommandType() == Command.CANCEL) {
			display = Display.getDisplay(this);
			canvas.setFullScreenMode(true);
			display.setCurrent(canvas);
			
			canvas.handleSelect(false);
		}
	}
	
	public void quit() {
        // Canvas shutdown runs before notifyDestroyed ends the MIDlet.
        canvas.shutdown();
        notifyDestroyed();
    }
	
}
