/*
 * Serves as the MIDlet entry point: it creates the single GameCanvas, shows it, and switches to a
 * name-entry form when asked. A non-zero screen in showScreen stores the unit to call back later.
 * Once a non-empty name is confirmed, commandAction passes the name to the game, restarts the
 * music and returns to the canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class XConnection extends MIDlet implements CommandListener {
   public static GameCanvas gameCanvas;
   public Command okCommand;
   private static TextField nameField;
   public static String playerName = "";
   public Unit callback;

   public XConnection() {
      gameCanvas = new GameCanvas(this);
      this.showScreen(0, null);
   }

   public final void showScreen(int screen, Unit unit) {
      if(screen == 0) {
         Display.getDisplay(this).setCurrent(gameCanvas);
      } else {
         GameCanvas.resetStage();
         this.callback = unit;
         Form form = new Form("请输入名字");
         form.setCommandListener(this);
         // The name field holds at most six characters.
         nameField = new TextField("名字", "李四", 6, TextField.ANY);
         this.okCommand = new Command("确定", Command.SCREEN, 1);
         form.append(nameField);
         form.addCommand(this.okCommand);
         Display.getDisplay(this).setCurrent(form);
      }
   }

   public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
   }

   public void pauseApp() {
      gameCanvas.hideNotify();
   }

   public void startApp() throws MIDletStateChangeException {
   }

   public final void quit() {
      gameCanvas = null;
      this.notifyDestroyed();
   }

   public void commandAction(Command command, Displayable displayable) {
      if(command == this.okCommand) {
         String name = nameField.getString();
         // An empty entry leaves the form on screen and the callback pending.
         if(name == null || name.equals("")) {
            return;
         }
         nameField = null;
         this.okCommand = null;
         playerName = name;
         // callback must have been set by showScreen with a non-null unit; otherwise this line
         // throws NullPointerException.
         callback.skipCommand();
         callback = null;
         GameCanvas.playerName = playerName;
         GameCanvas.resumeMusic();
         GameCanvas.restartMusic();
         this.showScreen(0, null);
      }

   }
}
