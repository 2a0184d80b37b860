import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/** Job 13: a team led by another player, a team battle, and an online battle against a player. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TeamJobsTest {
    static GameCanvas c;
    static Peer hal;
    static volatile boolean teamBattleOver;

    @BeforeAll
    static void enter() throws Exception {
        Phone.enterWorld("ivy", "pw", "Ivy");
        c = Phone.canvas;
        // Both go to the training ground, where there are monsters to meet: Ivy by the dojo,
        // Hal straight there.
        Phone.hold(-2, () -> c.actors[0][2] > 38 * 16 - 24);
        Phone.hold(-4, () -> c.actors[0][1] > 40 * 16 - 24);
        Phone.talk();
        Phone.await(() -> "\u6f14\u6b66\u573a".equals(new String(c.mapName)));
        Phone.awaitMode(5);
        hal = new Peer("hal", "Hal");
        Peer.Packet warp = hal.session(24);
        warp.d.writeByte(0);
        warp.d.writeByte(4);
        warp.d.writeByte(30);
        warp.d.writeByte(32);
        hal.send(warp);
        hal.await(24);
    }

    /**
     * Hal's turn: his row (slot, target, ..., HP used and most, MP, defences, speed and effect,
     * flags, amount), then as the leader the row of the dummy in slot 5, all but dead.
     */
    static void act(int slot, int hpUsed, boolean leader) throws Exception {
        Peer.Packet turn = hal.named(197);
        turn.d.writeInt(0);
        turn.d.writeShort(0);
        turn.d.writeByte(leader ? 1 : 0);
        short[][] rows = {{(short) slot, 5, 10, (short) hpUsed, 100, 0, 50, 2, 2, (10 << 8) | 6, 0x0801, 30},
                {5, 1, 5, 19, 20, 0, 0, 2, 2, 10 << 8, 0x0801, 5}};
        for (int r = 0; r < (leader ? 2 : 1); r++) {
            for (short w : rows[r]) {
                turn.d.writeShort(w);
            }
        }
        hal.send(turn);
    }

    /** Hal invites Ivy and she accepts (OK): she is the member of his team. */
    static void join() throws Exception {
        hal.send(hal.named(20).text("Ivy"));
        Phone.await(() -> c.teamInviteText != null);
        Phone.press(-6);
        DataInputStream role = hal.await(129);
        assertEquals(0, role.readByte());
        Phone.await(() -> c.teamRole == 1);
    }

    /**
     * The leader meets a dummy: both fight, slot 0 the leader, slot 1 the member, until Ivy's blow
     * fells it and its drops are rolled on her phone. Both sides end the battle, then Ivy leaves
     * the team (#).
     */
    static void teamBattle() throws Exception {
        Peer.Packet meet = hal.named(196);
        meet.d.writeByte(1);
        meet.d.writeByte(2);
        hal.send(meet);
        Phone.awaitMode(8);
        assertEquals(1, c.ownBattleSlot);
        assertEquals(2, c.slotAppearances[5]);
        int experience = c.counters[0];
        teamBattleOver = false;
        // Hal acts once Ivy has sent her turn and waits for it (label 7), and then waits until she
        // has the round, so he sends no turn that she will not play.
        Thread fighting = new Thread(() -> {
            try {
                while (true) {
                    int round = c.battleRound;
                    Phone.await(() -> teamBattleOver || c.activeLabel == 7);
                    if (teamBattleOver) {
                        return;
                    }
                    act(0, 0, true);
                    Phone.await(() -> c.battleRound != round);
                }
            } catch (Exception | AssertionError over) {
                // the test ended
            }
        });
        fighting.setDaemon(true);
        fighting.start();
        Phone.fight();
        teamBattleOver = true;
        assertEquals(experience + 60, c.counters[0]);
        // Hal's side of the end: won, with the rewards of one dummy.
        Peer.Packet end = hal.named(199);
        end.d.writeInt(0);
        end.d.writeShort(0);
        end.d.write(new byte[] {0, 0, 1});
        end.d.writeInt(60);
        end.d.writeInt(1);
        end.d.writeInt(15);
        end.d.writeByte(0);
        hal.send(end);
        Phone.press(35);
        Phone.await(() -> c.teamRole == -1);
    }

    @Test
    @Order(0)
    @Timeout(60)
    void aMemberWhoWonASoloBattleWithDropsEndsTheTeamBattleAsTheLeaderDoes() throws Exception {
        // The drill master's fight, alone: the dummy's iron goes out with the loot list and comes
        // back to the bag (sword, cloth, potions, iron).
        Phone.talk();
        Phone.awaitMode(8);
        Phone.fight();
        Phone.await(() -> c.bagSlots[3][10] == 2);
        join();
        teamBattle();
    }

    @Test
    @Order(1)
    void anAcceptedInviteMakesAMemberWhoFollowsAndFightsWithTheLeader() throws Exception {
        join();
        // The leader walks; the member is moved after him.
        Peer.Packet step = hal.session(19);
        step.d.writeByte(30);
        step.d.writeByte(34);
        step.d.writeBoolean(true);
        hal.send(step);
        Phone.await(() -> c.actors[0][2] == 34 << 4);
        teamBattle();
    }

    @Test
    @Order(2)
    void aChallengeStartsAnOnlineBattleThatEndsWhenOneSideFalls() throws Exception {
        int experience = c.counters[0];
        hal.send(hal.named(106).text("Ivy"));
        Phone.awaitMode(8);
        assertTrue(c.onlineBattle);
        assertEquals(0, c.ownBattleSlot);
        // Ivy attacks; Hal's own row comes back to her with his HP all used up.
        Phone.press(-6, -6);
        act(0, 100, false);
        Peer.Packet fallen = hal.named(198);
        fallen.d.writeInt(0);
        hal.send(fallen);
        Phone.fight();
        assertTrue(!c.onlineBattle);
        assertEquals(experience, c.counters[0]);
        onlineEnd(1);
    }

    /** Hal's end of an online battle (outcome 1, lost): result 1 at its end, 2 when he flees. */
    static void onlineEnd(int result) throws Exception {
        Peer.Packet end = hal.named(199);
        end.d.writeInt(0);
        end.d.writeShort(0);
        end.d.write(new byte[] {1, 1, (byte) result});
        hal.send(end);
    }

    @Test
    @Order(3)
    void whenTheOtherPlayerFleesTheOnlineBattleEndsForBoth() throws Exception {
        hal.send(hal.named(106).text("Ivy"));
        Phone.awaitMode(8);
        // Ivy attacks and waits for Hal's turn; Hal flees instead.
        Phone.press(-6, -6);
        onlineEnd(2);
        Phone.awaitMode(5);
        assertTrue(!c.onlineBattle);
    }
}
