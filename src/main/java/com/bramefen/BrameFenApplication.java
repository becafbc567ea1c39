/*
 * Dispatches on the first command-line argument: each named tool runs its own routine and ends the
 * process with that routine's exit code. Any other argument, or none, starts the Spring
 * application in desktop, hosted or plain form, checked in that order. The reset-owner-password
 * and restore-backup tools, and desktop startup, first call ProgramLauncher.runNewerProgram with
 * the command and the arguments.
 */
package com.bramefen;

import com.bramefen.backup.BackupDecryptCommand;
import com.bramefen.desktop.DesktopApplication;
import com.bramefen.desktop.HostedApplication;
import com.bramefen.desktop.OpenAppCommand;
import com.bramefen.desktop.ProgramLauncher;
import com.bramefen.desktop.ResetOwnerPasswordCommand;
import com.bramefen.desktop.RestoreBackupCommand;
import com.bramefen.licensing.LicenseTool;
import com.bramefen.updates.UpdateSignCommand;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@ConfigurationPropertiesScan
@EnableScheduling
public class BrameFenApplication {

    public static void main(String[] args) {
        // An empty string stands in when no argument is given, so the switch reaches default
        // instead of failing on args[0].
        String command = args.length > 0 ? args[0] : "";

        // Command-line tools run and exit without starting the application
        switch (command) {
            // System.exit takes the tool's returned int as the process status, so no tool run ever
            // goes on to application startup.
            case "decrypt-backup" -> System.exit(BackupDecryptCommand.run(args));
            case "update-sign" -> System.exit(UpdateSignCommand.run(args));
            case "license-keygen" -> System.exit(LicenseTool.keygen(args));
            case "license-issue" -> System.exit(LicenseTool.issue(args));
            case "open-app" -> System.exit(OpenAppCommand.run(args));
            case "reset-owner-password" -> {
                // If this call returns, this process goes on to run the command itself.
                ProgramLauncher.runNewerProgram(command, args);
                System.exit(ResetOwnerPasswordCommand.run(args));
            }
            case "restore-backup" -> {
                ProgramLauncher.runNewerProgram(command, args);
                System.exit(RestoreBackupCommand.run(args));
            }
            default -> {
                // Desktop is checked first, so a setup that meets both checks starts as desktop.
                if (DesktopApplication.isConfigured()) {
                    // An empty command is passed because no tool was named.
                    ProgramLauncher.runNewerProgram("", args);
                    DesktopApplication.run(BrameFenApplication.class, args);
                } else if (HostedApplication.isConfigured()) {
                    HostedApplication.run(BrameFenApplication.class, args);
                } else {
                    // Neither setup applies, so this is plain Spring Boot startup, with the
                    // properties scanning and scheduling enabled above.
                    SpringApplication.run(BrameFenApplication.class, args);
                }
            }
        }
    }
}
