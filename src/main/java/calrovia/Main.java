package calrovia;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The Main class, cause every java program needs one.
 */
public class Main {

	/**
	 * Builds the Spring context from the three XML files, registers a shutdown hook so the context
	 * is closed on JVM exit, then shows the window on the Swing event thread.
	 */
	public static void main( String[] args ) {
		// initializing:
		AbstractApplicationContext context = new ClassPathXmlApplicationContext(
			"calrovia/backend/providersContext.xml",
			"calrovia/backend/persistence/dbContext.xml",
			"calrovia/frontend/frontendContext.xml"
		);
		context.registerShutdownHook();
		// The frame comes from the context as the bean "main", so its wiring is set in
		// frontendContext.xml rather than built here.
		final calrovia.frontend.forms.Main main = context.getBean("main", calrovia.frontend.forms.Main.class);

		// GUI exception handling:
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				// An Error such as OutOfMemoryError is wrapped, as the report takes an Exception.
				main.reportError("An unanticipated error occurred. It is probably critical."+
												 System.getProperty("line.separator")+
												 "Please contact the developers."+
												 System.getProperty("line.separator")+
												 System.getProperty("line.separator")+
												 e.toString(), e instanceof Exception ? (Exception) e : new Exception(e));
			}
		});

		// starting gui:
		Runnable doCreateAndShowGUI = new Runnable() {
			
			@Override
			public void run() {
				main.setSize(1000,550);
				Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
				// Centres the 1000x550 window: on a 1920x1080 screen it is placed at (460, 265).
				main.setLocation(d.width/2-main.getWidth()/2,d.height/2-main.getHeight()/2);
				//ToolTipManager provides to make sure that tooltips of elements are displayed immediatly.
				ToolTipManager.sharedInstance().setReshowDelay(0);
				main.showMe();
			}
		};
		// Building and showing the frame is deferred to the event dispatch thread, since Swing
		// components must be touched only there.
		SwingUtilities.invokeLater(doCreateAndShowGUI);
	}
}
