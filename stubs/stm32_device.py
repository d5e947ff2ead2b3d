#!/usr/bin/env python3
"""Stand-in for the STM32-based instrument, which this machine lacks.

It opens a pseudo-terminal, links it at the given path (the program's -c port) and serves until
killed: first the instrument's text command prompt, then, after a "#sbsl" line, the STM32 system
bootloader's serial protocol, doing only what STM32-flash sends. Memory is kept in a dictionary;
a byte never written reads 0xFF.

    python3 stubs/stm32_device.py /tmp/stm32 [--bootloader] [--memory-file FILE] [--split-echo]
"""
import argparse
import os
import signal
import sys
import time
import tty

ACK, NACK, SYNC = 0x79, 0x1F, 0x7F
READ, GO, WRITE, EXTENDED_ERASE, RDP_ENABLE, RDP_DISABLE = 0x11, 0x21, 0x31, 0x44, 0x82, 0x92
FLASH_START, FLASH_END = 0x08000000, 0x08200000
PROMPT = b"Ready: "


class Device:
    def __init__(self, fd, args):
        self.fd = fd
        self.args = args
        self.memory = {}
        self.protected = False
        self.fwlock = "on"

    def read(self, count):
        data = b""
        while len(data) < count:
            data += os.read(self.fd, count - len(data))
        return data

    def send(self, data):
        os.write(self.fd, bytes(data))

    def serve(self):
        in_bootloader = self.args.bootloader
        while True:
            if in_bootloader:
                self.bootloader()
            else:
                self.text()
            in_bootloader = not in_bootloader

    def text(self):
        """Answers command lines until a "#sbsl" line hands the port to the bootloader."""
        while True:
            line = b""
            while not line.endswith(b"\n"):
                line += self.read(1)
            line = line[:-2] if line.endswith(b"\r\n") else line[:-1]
            if line == b"":
                self.send(PROMPT)
            elif line == b"id":
                a = self.args
                self.send(b"id model = %s, version = %s, serial = %d, fwtype = %d\r\n" % (
                    a.model.encode(), a.version.encode(), a.serial, a.fwtype) + PROMPT)
            elif line.startswith(b"info"):
                if line == b"info fwlock = off":
                    self.fwlock = "off"
                self.send(b"info fwlock = %s\r\n" % self.fwlock.encode() + PROMPT)
            else:
                echo = line + b"\r\n" + PROMPT
                if self.args.split_echo:
                    # As a slow serial line may deliver it: the first half, a pause, the rest.
                    self.send(echo[:len(line) // 2])
                    time.sleep(0.05)
                    echo = echo[len(line) // 2:]
                self.send(echo)
                if line.startswith(b"#sbsl"):
                    return

    def address(self):
        data = self.read(5)
        if data[0] ^ data[1] ^ data[2] ^ data[3] != data[4]:
            return None
        return int.from_bytes(data[:4], "big")

    def erase_flash(self):
        self.memory = {a: b for a, b in self.memory.items() if not FLASH_START <= a < FLASH_END}

    def bootloader(self):
        """Serves bootloader commands until GO hands the port back to the text prompt."""
        while True:
            while self.read(1)[0] != SYNC:
                pass
            self.send([ACK])
            if self.commands():
                return

    def commands(self):
        """Returns True after GO, False when a protection change needs a new sync byte."""
        while True:
            command, complement = self.read(2)
            if command ^ complement != 0xFF or (command == READ and self.protected):
                self.send([NACK])
                continue
            if command in (READ, GO, WRITE):
                self.send([ACK])
                address = self.address()
                if address is None:
                    self.send([NACK])
                    continue
                if command == GO:
                    if self.args.memory_file:
                        self.dump()
                    self.send([ACK])
                    return True
                self.send([ACK])
                if command == READ:
                    count, inverse = self.read(2)
                    self.send([ACK] + [self.memory.get(address + i, 0xFF) for i in range(count + 1)])
                elif command == WRITE:
                    count = self.read(1)[0]
                    data = self.read(count + 1)
                    checksum = count
                    for byte in data:
                        checksum ^= byte
                    if checksum != self.read(1)[0]:
                        self.send([NACK])
                        continue
                    for i, byte in enumerate(data):
                        self.memory[address + i] = byte
                    self.send([ACK])
            elif command == EXTENDED_ERASE:
                self.send([ACK])
                count = int.from_bytes(self.read(2), "big")
                if count == 0xFFFF:
                    self.read(1)
                    self.erase_flash()
                else:
                    self.read(2 * (count + 1) + 1)
                self.send([ACK])
            elif command in (RDP_ENABLE, RDP_DISABLE):
                self.send([ACK])
                time.sleep(0.2)
                self.protected = command == RDP_ENABLE
                if not self.protected:
                    self.erase_flash()
                self.send([ACK])
                return False
            else:
                self.send([NACK])

    def dump(self):
        """Writes memory as TI text: one "@address" block per run of written bytes."""
        lines, previous = [], None
        for address in sorted(self.memory):
            if address != previous:
                lines.append("@%x\n" % address)
            lines.append("%02X " % self.memory[address])
            previous = address + 1
        with open(self.args.memory_file, "w") as out:
            out.write("".join(lines) + "\nq\n")


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("link", help="path of the symlink to the pseudo-terminal (the -c port)")
    parser.add_argument("--bootloader", action="store_true", help="start in the bootloader (virgin board)")
    parser.add_argument("--memory-file", help="write memory to this file when GO arrives")
    parser.add_argument("--split-echo", action="store_true", help="send each echoed line in two pieces")
    parser.add_argument("--model", default="standin")
    parser.add_argument("--version", default="1.200")
    parser.add_argument("--serial", type=int, default=1234)
    parser.add_argument("--fwtype", type=int, default=104)
    args = parser.parse_args()

    master, slave = os.openpty()
    tty.setraw(slave)
    if os.path.lexists(args.link):
        os.remove(args.link)
    os.symlink(os.ttyname(slave), args.link)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    device = Device(master, args)
    try:
        device.serve()
    finally:
        os.remove(args.link)


if __name__ == "__main__":
    main()
