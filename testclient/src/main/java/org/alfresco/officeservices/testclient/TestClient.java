/*
 * Command-line entry point that picks a client emulation by its first argument and runs the
 * remaining command arguments, in order, against one target URL. run first checks the argument
 * count, the version, the URI syntax and that file commands come after an open, and returns 2
 * before any request if one of these is wrong. It then wires the client's two message receivers to
 * standard output and runs the commands, giving each file command the handle from the latest open.
 * A ServiceCommunicationException or ServiceResponseException ends the run with status 1;
 * otherwise it returns 0.
 */
package org.alfresco.officeservices.testclient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import org.alfresco.officeservices.testclient.office.AbstractOfficeClient;
import org.alfresco.officeservices.testclient.office.Office2003WindowsXPClient;
import org.alfresco.officeservices.testclient.office.Office2007WindowsXPClient;
import org.alfresco.officeservices.testclient.office.Office2010Windows7Client;
import org.alfresco.officeservices.testclient.office.OfficeFileHandle;

/**
 * Office Services test client.
 */
public class TestClient
{
    private static final String USAGE = "usage: java -jar testclient/target/testclient.jar <2003|2007|2010> <url> <username> <password> <command>...\n"
            + "commands, run in order on the url: opendialog, savedialog, open, refresh, checkout, checkin[=comment], checkin-keep[=comment], close\n"
            + "refresh, checkout, checkin and close work on the file that an earlier open opened";

    /**
     * Commands allowed anywhere; the FILE_COMMANDS below are accepted only after an earlier open
     * command, since they act on its handle.
     */
    private static final List<String> COMMANDS = Arrays.asList("opendialog", "savedialog", "open");
    private static final List<String> FILE_COMMANDS = Arrays.asList("refresh", "checkout", "checkin", "checkin-keep", "close");

    public static void main(String[] args)
    {
        System.exit(run(args));
    }

    private static int usage()
    {
        System.err.println(USAGE);
        return 2;
    }

    /**
     * Runs the commands that args name.
     * @return the exit status: 0 when all went through, 1 when the server failed one, 2 for bad arguments
     */
    public static int run(String[] args)
    {
        // Version, URL, username and password plus at least one command.
        if (args.length < 5)
        {
            return usage();
        }
        AbstractOfficeClient client;
        switch (args[0])
        {
            case "2003":
                client = new Office2003WindowsXPClient(args[2], args[3]);
                break;
            case "2007":
                client = new Office2007WindowsXPClient(args[2], args[3]);
                break;
            case "2010":
                client = new Office2010Windows7Client(args[2], args[3]);
                break;
            default:
                return usage();
        }
        URI target;
        try
        {
            target = new URI(args[1]);
        }
        catch (URISyntaxException use)
        {
            return usage();
        }
        boolean opened = false;
        for (int i = 4; i < args.length; i++)
        {
            // Only the text before the first '=' is checked, so checkin=first draft is validated
            // as checkin.
            String command = args[i].split("=", 2)[0];
            // Once any open is seen, opened stays true: open checkin close passes, while checkout
            // open fails at checkout.
            opened |= command.equals("open");
            if (!COMMANDS.contains(command) && !(opened && FILE_COMMANDS.contains(command)))
            {
                return usage();
            }
        }

        // The second receiver indents its messages by two spaces.
        client.setMessageReceivers(msg -> System.out.println(msg), msg -> System.out.println("  " + msg));
        try
        {
            // Because of the validation pass, each file command receives what the latest preceding
            // open returned.
            OfficeFileHandle handle = null;
            for (int i = 4; i < args.length; i++)
            {
                String[] command = args[i].split("=", 2);
                // The limit of 2 keeps any later '=' in the comment, e.g. checkin=a=b gives a=b;
                // with no '=' the comment is null.
                String comment = command.length > 1 ? command[1] : null;
                // No default case is needed because unknown names were rejected above.
                switch (command[0])
                {
                    case "opendialog":
                        client.fileOpenDialog(target);
                        break;
                    case "savedialog":
                        client.fileSaveDialog(target);
                        break;
                    case "open":
                        handle = client.openFile(target);
                        break;
                    case "refresh":
                        client.refreshLock(handle);
                        break;
                    case "checkout":
                        client.checkoutFile(handle);
                        break;
                    case "checkin":
                        client.checkinFile(handle, comment, false);
                        break;
                    case "checkin-keep":
                        client.checkinFile(handle, comment, true);
                        break;
                    case "close":
                        client.closeFile(handle);
                        break;
                }
            }
        }
        catch (ServiceCommunicationException | ServiceResponseException e)
        {
            System.err.println(e.getMessage());
            return 1;
        }
        return 0;
    }
}
