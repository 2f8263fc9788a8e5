// A stand-in for the game's server, not the server itself: it plays back hand-written tick
// reports to one bot and prints what the bot sends. It has no game rules of its own (no moves, no
// blasts): each situation comes from FILE. Run it as: java stubs/GameServer.java FILE

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

public class GameServer {

    /**
     * args[0] is the file of tick reports, each ending at its ENDMAP line. The port is the bot's.
     */
    public static void main(String[] args) throws Exception {
        ArrayList<String> reports = new ArrayList<>();
        String report = "";
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            report += line + "\n";
            if (line.contains("ENDMAP")) {
                reports.add(report);
                report = "";
            }
        }
        try (ServerSocket server = new ServerSocket(54321); Socket bot = server.accept()) {
            PrintWriter out = new PrintWriter(bot.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(bot.getInputStream()));
            // The bot greets with two lines, waits out the countdown of 8 reports, then says one
            // more line before its first answer.
            System.out.println(in.readLine());
            System.out.println(in.readLine());
            for (int i = 0; i < 8; i++) {
                out.print(reports.get(0));
            }
            out.flush();
            System.out.println(in.readLine());
            for (int i = 0; i < reports.size(); i++) {
                out.print(reports.get(i));
                out.flush();
                System.out.println("tick " + (i + 1) + ": " + in.readLine());
            }
        }
    }
}
