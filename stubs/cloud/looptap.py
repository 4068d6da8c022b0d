# Stands in for a device's network card on this machine: lets a device stand-in see the UDP packets sent to a
# port it cannot bind (the app holds it). A raw socket (root) sees each UDP packet this machine receives; each one
# for PORT is copied to 127.0.0.1:TO as the sender's address (4 bytes), its port (2, big-endian) and the payload.
# Usage: python3 looptap.py PORT TO. Prints "ready" once it listens; ends when its standard input closes.
import os
import socket
import sys
import threading

port, to = int(sys.argv[1]), int(sys.argv[2])
raw = socket.socket(socket.AF_INET, socket.SOCK_RAW, socket.IPPROTO_UDP)
out = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
threading.Thread(target=lambda: (sys.stdin.read(), os._exit(0)), daemon=True).start()
print("ready", flush=True)
while True:
    packet = raw.recv(65535)
    ihl = (packet[0] & 15) * 4
    if int.from_bytes(packet[ihl + 2:ihl + 4], "big") == port:
        out.sendto(packet[12:16] + packet[ihl:ihl + 2] + packet[ihl + 8:], ("127.0.0.1", to))
