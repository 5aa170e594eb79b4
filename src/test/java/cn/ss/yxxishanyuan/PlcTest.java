package cn.ss.yxxishanyuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.ss.yxxishanyuan.service.PlcPollService;
import cn.ss.yxxishanyuan.utils.ModbusFrame;
import cn.ss.yxxishanyuan.utils.udp.UdpSenderReceiverHex;
import cn.ss.yxxishanyuan.view.JSInterface.JSMain;
import cn.ss.yxxishanyuan.view.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The PLC link: background polling, the page's reads and writes, against the gateway stand-in. */
public class PlcTest extends AppHost {

    /** The service as boot starts it, with the page's config. */
    private PlcPollService pollInBackground() {
        // getInstance is read right after start, so the service must exist once start returns;
        // setConfig must follow, because there is no instance before that.
        start(new Intent(app, PlcPollService.class));
        PlcPollService service = PlcPollService.getInstance();
        service.setConfig(CONFIG);
        return service;
    }

    @Test
    public void backgroundPollingCachesRegistersAndPublishesThemConverted() throws Exception {
        // The gateway holds 235 in register 1, 1 in register 2 and 221 in register 10.
        StandIn gateway = startGateway("1=235", "2=1", "10=221");
        PlcPollService service = pollInBackground();
        assertTrue(service.isPolling());
        // Before the first pass has answered, the cache already holds zeros rather than being
        // empty.
        assertEquals(0, new JSONObject(service.getCachedDataJson()).getInt("temp"));
        // Raw register values are scaled by a tenth: 221 becomes 22.1 for room 1 and 235 becomes
        // 23.5 for the living area. Register 2's value of 1 comes out as scene 2.
        await(() -> service.getCachedDataJson().contains("\"temp\":22.1"));
        JSONObject living = new JSONObject(service.getCachedDataJson());
        assertEquals(23.5, living.getDouble("temp"), 0);
        assertEquals(2, living.getInt("scene"));
        JSONObject room = living.getJSONArray("rooms").getJSONObject(0);
        assertEquals(22.1, room.getDouble("temp"), 0);
        assertEquals(1, room.getInt("roomNo"));

        // With the gateway gone and no replies, the cached readings must fall back to 0 within 181
        // seconds of idle time.
        gateway.close();
        idle(181_000);
        living = new JSONObject(service.getCachedDataJson());
        assertEquals(0, living.getInt("temp"));
        assertEquals(0, living.getJSONArray("rooms").getJSONObject(0).getInt("temp"));
    }

    @Test
    public void pageReadsWhenAllowedAndWritesPauseItsReads() {
        startGateway("1=235");
        MainActivity main = (MainActivity) launch();
        JSMain page = page(main);
        page.accept("setPlcConfig", CONFIG);
        // Right after the page sends its config, background polling is off and the page may not
        // yet read. After 2000 ms more, page reads are allowed.
        idle(300);
        assertFalse(PlcPollService.getInstance().isPolling());
        assertFalse(page.trySendPlcRead(ModbusFrame.readHoldingRegister(1)));
        idle(2000);
        assertTrue(page.canPollPlc());
        assertTrue(page.trySendPlcRead(ModbusFrame.readHoldingRegister(1)));
        // The reply is passed to the page as spaced hex: 235 is 0x00EB.
        await(() -> pageSaw(main).contains("window.receive(\"01 03 02 00 eb "));

        // A function 04 request gets Modbus exception reply 0x84 with code 01, and it is forwarded
        // to the page as it is.
        page.accept("send", "010400010001600A");
        await(() -> pageSaw(main).contains("window.receive(\"01 84 01 "));
        // A register write sent through send blocks page reads at once, and they are allowed again
        // after 5000 ms.
        page.accept("send", ModbusFrame.writeRegister(4, 1));
        assertFalse(page.canPollPlc());
        assertFalse(page.trySendPlcRead(ModbusFrame.readHoldingRegister(1)));
        idle(5000);
        assertTrue(page.canPollPlc());
        // writePlc blocks page reads in the same way, even with an empty argument.
        page.accept("writePlc", "");
        assertFalse(page.canPollPlc());
    }

    @Test
    public void writeUdpWritesTheRegisterAndReportsAnAddressPastTheTable() {
        StandIn gateway = startGateway();
        MainActivity main = (MainActivity) launch();
        // The argument is the register address, a label, and the value; the gateway must print the
        // matching write frame followed by its answer.
        page(main).accept("writeUdp", "7,A7,321");
        await(() -> pageSaw(main).contains("javascript:onWriteUdp({\"status\":true"));
        assertTrue(gateway.printed("request " + ModbusFrame.writeRegister(7, 321) + " -> answer"));

        // Modbus register addresses are 16-bit (0 to 65535), so 70000 is refused before sending,
        // with an "address out of range" message naming it.
        page(main).accept("writeUdp", "70000,A7,1");
        idle(0);
        assertTrue(pageSaw(main).contains("onWriteUdp({\"status\":false,\"result\":\"寄存器地址超出范围: 70000\""));
    }

    @Test
    public void readUdpGivesTheRegistersValue() {
        startGateway("1=235");
        MainActivity main = (MainActivity) launch();
        page(main).accept("readUdp", ModbusFrame.readHoldingRegister(1) + ",A1");
        await(() -> pageSaw(main).contains("javascript:onReadUdp({\"status\":true,\"result\":\"235\""));
        // Five bytes 01 00 00 00 00 give 4294967296 (2^32), so the conversion is not cut to 32
        // bits.
        assertEquals("4294967296", UdpSenderReceiverHex.bytes2Hex2Int2String(new byte[]{1, 0, 0, 0, 0}));

        // a command too long for one datagram fails, and gives its socket back
        String tooLong = new String(new char[70_000]).replace('\0', '0');
        // Counts the process's open file descriptors under /proc/self/fd. After 20 failed sends,
        // fewer than 10 new ones must remain, which shows that each failing send closes its
        // socket.
        int openFiles = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) page(main).accept("readUdp", tooLong + ",A1");
        idle(0);
        assertTrue(pageSaw(main).contains("javascript:onReadUdp({\"status\":false"));
        assertTrue(new File("/proc/self/fd").list().length < openFiles + 10);
    }

    @Test
    public void repliesDuringAHandoffOrAWritePauseAreDropped() {
        MainActivity main = (MainActivity) launch();
        PlcPollService service = PlcPollService.getInstance();
        // Detaching and reattaching the listener starts a handoff; a valid reply (value 1)
        // arriving at once must not reach the page.
        service.detachUiListener(main);
        service.attachUiListener(main, data -> { });
        service.onCallback("01 03 02 00 01 79 84 ");
        idle(0);
        assertFalse(pageSaw(main).contains("window.receive"));
        idle(2000);
        // After the 2000 ms handoff window, a write pause blocks the same reply; once the 5000 ms
        // pause has passed, it is forwarded unchanged.
        service.pauseForWrite();
        service.onCallback("01 03 02 00 01 79 84 ");
        idle(0);
        assertFalse(pageSaw(main).contains("window.receive"));
        idle(5000);
        service.onCallback("01 03 02 00 01 79 84 ");
        idle(0);
        assertTrue(pageSaw(main).contains("window.receive(\"01 03 02 00 01 79 84 \")"));
    }

    @Test
    public void aWrittenPointIsReadBackBeforeTheNextPass() {
        StandIn gateway = startGateway();
        PlcPollService service = pollInBackground();
        // Waits until polling has reached register 2, so the command below arrives in the middle
        // of a pass.
        await(() -> gateway.printed("request " + ModbusFrame.readHoldingRegister(2)));
        // A switch command for room 0 and fan 0 must write 1 to register 4, the same frame the
        // vacation alarm produces.
        service.onCmd("/H1/cmd", "{\"type\":\"switch\",\"val\":1,\"room\":0,\"fengpan\":0}");
        String write = "request " + ModbusFrame.writeRegister(4, 1);
        await(() -> gateway.printed(write));
        idle(5000);
        String passStart = "request " + ModbusFrame.readHoldingRegister(1);
        List<String> reads = new ArrayList<>();
        // Collects every read request printed after the write and stops once one of them starts a
        // new pass by reading register 1.
        await(() -> {
            reads.clear();
            boolean after = false;
            synchronized (gateway.lines) {
                for (String line : gateway.lines) {
                    after |= line.startsWith(write);
                    if (after && line.startsWith("request 0103")) reads.add(line);
                }
            }
            return reads.stream().anyMatch(line -> line.startsWith(passStart));
        });
        // Finds the first pass start after the write; the read just before it must be register 4,
        // the point that was written. If no read came between them, nextPass - 1 is -1 and get
        // throws.
        int nextPass = 0;
        while (!reads.get(nextPass).startsWith(passStart)) nextPass++;
        assertTrue(reads.get(nextPass - 1).startsWith("request " + ModbusFrame.readHoldingRegister(4)));
    }

    @Test
    public void writeCodesAreFoundByRoomAndFan() {
        PlcPollService service = pollInBackground();
        // Lookup takes a name, a room and a fan index: room 0 fan 0 gives 3, room 0 fan 1 gives 1,
        // room 1 fan 0 gives 11, and room 1 fan 1 gives 20 for tempSet. Room 2, and "temp" for
        // room 1 fan 1, find nothing and give -1.
        assertEquals(3, service.findWriteCode("tempSet", 0, 0));
        assertEquals(1, service.findWriteCode("temp", 0, 1));
        assertEquals(11, service.findWriteCode("setTemp", 1, 0));
        assertEquals(20, service.findWriteCode("tempSet", 1, 1));
        assertEquals(-1, service.findWriteCode("temp", 2, 0));
        assertEquals(-1, service.findWriteCode("temp", 1, 1));
    }

    @Test
    public void malformedRepliesAreIgnored() {
        // The data bytes 00 2a give 42. An exception reply (0x83), a frame cut short, non-hex
        // bytes and null are all rejected.
        assertEquals(42, ModbusFrame.parseResponse("01 03 02 00 2a 39 9b "));
        assertFalse(ModbusFrame.isValidResponse("01 83 02 c0 f1 "));
        assertFalse(ModbusFrame.isValidResponse("01 03 02 00 "));
        assertFalse(ModbusFrame.isValidResponse("01 03 02 zz zz 00 00 "));
        assertFalse(ModbusFrame.isValidResponse(null));
    }
}
