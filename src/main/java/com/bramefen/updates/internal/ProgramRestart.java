package com.bramefen.updates.internal;

import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

/** Restarts the program after an installed update by exiting with {@link #EXIT_CODE}. */
@Component
public class ProgramRestart {

  /** Not 0: the program is to be started again. */
  static final int EXIT_CODE = 3;

  private final ConfigurableApplicationContext context;

  public ProgramRestart(ConfigurableApplicationContext context) {
    this.context = context;
  }

  /**
   * Shuts the program down after a pause of one and a half seconds, on its
   * own thread, and ends the JVM with the exit code.
   */
  public void restart() {
    thread(() -> {
          try {
            Thread.sleep(1_500);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
          System.exit(SpringApplication.exit(context, () -> EXIT_CODE));
        })
        .start();
  }

  /** A non-daemon thread, so the JVM does not end before it has run. */
  static Thread thread(Runnable exit) {
    var thread = new Thread(exit, "program-update-restart");
    thread.setDaemon(false);
    return thread;
  }
}
