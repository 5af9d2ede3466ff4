import java.util.Scanner;
import java.util.regex.Pattern;

/**
 * Stand-in for the console chess program under test, not part of the driver. It keeps an 8x8
 * board from the start position and checks only the move's form, whose turn it is and that a move
 * does not land on the mover's own piece; no further chess rules. Run it with
 * "java stubs/Chess.java".
 */
public class Chess
{
    private static final Pattern MOVE = Pattern.compile("[a-h][1-8]-[a-h][1-8]");

    /**
     * Reads one move a line until input ends and answers each on one line starting with "!".
     */
    public static void main(final String[] args)
    {
        // Rank 1 first; white pieces are upper case, empty squares '.'.
        final char[][] board = {
            "RNBQKBNR".toCharArray(), "PPPPPPPP".toCharArray(),
            "........".toCharArray(), "........".toCharArray(),
            "........".toCharArray(), "........".toCharArray(),
            "pppppppp".toCharArray(), "rnbqkbnr".toCharArray()
        };
        boolean whiteToMove = true;
        final Scanner in = new Scanner(System.in);
        while(in.hasNextLine())
        {
            final String move = in.nextLine();
            if(!MOVE.matcher(move).matches())
            {
                System.out.println("!Invalid move");
                continue;
            }
            final int fromFile = move.charAt(0)-'a';
            final int fromRank = move.charAt(1)-'1';
            final int toFile = move.charAt(3)-'a';
            final int toRank = move.charAt(4)-'1';
            if(!isOwn(board[fromRank][fromFile], whiteToMove) || isOwn(board[toRank][toFile], whiteToMove))
            {
                System.out.println("!Move not allowed");
                continue;
            }
            board[toRank][toFile] = board[fromRank][fromFile];
            board[fromRank][fromFile] = '.';
            whiteToMove = !whiteToMove;
            System.out.println("!"+move);
        }
    }

    private static boolean isOwn(final char square, final boolean white)
    {
        return square != '.' && Character.isUpperCase(square) == white;
    }
}
